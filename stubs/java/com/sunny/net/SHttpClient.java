// Stand-in for the sunny HTTP library's SHttpClient: the file parts of a multipart POST.
package com.sunny.net;

import java.io.File;

public class SHttpClient {

    public static FileParam file(String name, File file, String mime) {
        return new FileParam(name, file, mime);
    }

    public static class FileParam {
        public final String name;
        public final File file;
        public final String mime;

        FileParam(String name, File file, String mime) {
            this.name = name;
            this.file = file;
            this.mime = mime;
        }
    }
}

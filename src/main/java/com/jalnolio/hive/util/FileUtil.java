/*
 * Offers file helpers that work on paths: named folders in the app cache, file names taken from
 * URLs, existence checks, deletion and copying.
 */
package com.jalnolio.hive.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /** A folder of the app's cache, made when missing. */
    public static File getCacheFolder(Context context, String name) {
        // Uses the external cache when it is available and the internal one otherwise. The mkdirs
        // result is ignored, so the folder may still be missing.
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File folder = new File(base, name);
        folder.mkdirs();
        return folder;
    }

    /** The folder of cached files, such as pictures, by their names. */
    public static String getFileCache() {
        return getCacheFolder(App.getContext(), "file").getAbsolutePath();
    }

    public static String getFileNameFromUrl(String url) {
        // Takes the part after the last slash and drops any query, so a/b/pic.jpg?w=100 gives
        // pic.jpg; a URL that ends in a slash gives an empty name.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        return query < 0 ? name : name.substring(0, query);
    }

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static boolean copyFile(String from, String to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB blocks until read returns -1. Both streams are closed on every path,
            // and any IO failure returns false, which can leave part of the target written.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

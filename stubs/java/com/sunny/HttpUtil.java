// Stand-in for the sunny HTTP library's HttpUtil: form/multipart POST and GET to a file on HttpURLConnection.
package com.sunny;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sunny.net.Callback;
import com.sunny.net.SHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HttpUtil {

    private static final int DEFAULT_TIMEOUT = 20000;

    public static HttpPostRequest post(String url) {
        return new HttpPostRequest(url);
    }

    public static HttpGetRequest get(String url) {
        return new HttpGetRequest(url);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static HttpURLConnection connection(String url, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        return conn;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    /** Stops the request it was given: at once if running, before it starts otherwise. */
    public static class Brake {
        private boolean stopped;
        private HttpURLConnection conn;

        public synchronized void stop() {
            stopped = true;
            if (conn != null) {
                conn.disconnect();
            }
        }

        synchronized void hold(HttpURLConnection conn) throws IOException {
            if (stopped) {
                throw new InterruptedIOException("stopped");
            }
            this.conn = conn;
        }
    }

    public static class HttpPostRequest {
        private final String url;
        private Map<String, String> params = Collections.emptyMap();
        private List<SHttpClient.FileParam> files = Collections.emptyList();
        private int timeout = DEFAULT_TIMEOUT;
        private Brake brake = new Brake();

        HttpPostRequest(String url) {
            this.url = url;
        }

        public HttpPostRequest setParam(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public HttpPostRequest setFileParam(ArrayList<SHttpClient.FileParam> files) {
            this.files = files;
            return this;
        }

        public HttpPostRequest setTimeout(int ms) {
            this.timeout = ms;
            return this;
        }

        public HttpPostRequest setBrake(Brake brake) {
            this.brake = brake;
            return this;
        }

        /** Sends the request; a form body without files, multipart/form-data with them. */
        public HttpResponse open() throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String type;
            if (files == null || files.isEmpty()) {
                type = "application/x-www-form-urlencoded; charset=UTF-8";
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
                body.write(sb.toString().getBytes("UTF-8"));
            } else {
                String boundary = "----sunny" + System.nanoTime();
                type = "multipart/form-data; boundary=" + boundary;
                for (Map.Entry<String, String> e : params.entrySet()) {
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                            + "\"\r\n\r\n" + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
                }
                for (SHttpClient.FileParam f : files) {
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.name
                            + "\"; filename=\"" + f.file.getName() + "\"\r\nContent-Type: " + f.mime
                            + "\r\n\r\n").getBytes("UTF-8"));
                    try (InputStream in = new FileInputStream(f.file)) {
                        copy(in, body);
                    }
                    body.write("\r\n".getBytes("UTF-8"));
                }
                body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            HttpURLConnection conn = connection(url, timeout);
            brake.hold(conn);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", type);
            conn.setFixedLengthStreamingMode(body.size());
            try (OutputStream out = conn.getOutputStream()) {
                body.writeTo(out);
            }
            return new HttpResponse(conn);
        }
    }

    public static class HttpGetRequest {
        private final String url;

        HttpGetRequest(String url) {
            this.url = url;
        }

        /** The connection is made when the body is read. */
        public HttpResponse open() throws IOException {
            return new HttpResponse(connection(url, DEFAULT_TIMEOUT));
        }
    }

    public static class HttpResponse {
        private final HttpURLConnection conn;
        private Callback.DownloadCallback listener;

        HttpResponse(HttpURLConnection conn) {
            this.conn = conn;
        }

        /** The body as UTF-8 text; an HTTP error status throws IOException. */
        public String getString() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                copy(in, out);
            } finally {
                conn.disconnect();
            }
            return out.toString("UTF-8");
        }

        public JSONObject getJSONObject() throws IOException, JSONException {
            return new JSONObject(getString());
        }

        public HttpResponse setDownLoadListener(Callback.DownloadCallback listener) {
            this.listener = listener;
            return this;
        }

        /** Writes the body to the file, then tells the listener on this thread. */
        public void toFile(File file) {
            boolean ok = false;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                conn.disconnect();
            }
            if (listener != null) {
                if (ok) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        }
    }
}

/*
 * Downloads audio URLs into the "audio" cache folder on a two-thread pool, keeping each in-flight
 * Request in requestQueue so the same URL is not fetched twice at once. Each file is named by the
 * MD5 string of its URL and written first under that name plus ".temp", which is renamed only on
 * success, so the final name exists only for a finished download. Registered callbacks hear
 * onPreDownload on the caller's thread and the other events from the worker or from HttpUtil's
 * listener.
 */
package com.jalnolio.common.util;

import android.text.TextUtils;

import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.FileUtil;
import com.jalnolio.hive.util.MD5Util;
import com.sunny.HttpUtil;
import com.sunny.net.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public enum DownloadDispatcher {
    INSTANCE;

    public static final String AUDIO_DIR = "/audio/";
    /**
     * Holds requests from add() until finish(), and add and finish also use it as their lock.
     */
    private LinkedBlockingQueue<Request> requestQueue;
    /**
     * A callback added once stays for the life of the process, since nothing removes entries.
     */
    private ArrayList<DownloadCallback> callbacks;
    private Executor executor;
    private File baseDir;
    public static final int THREAD_POOL_SIZE = 2;

    DownloadDispatcher() {
        requestQueue = new LinkedBlockingQueue<>();
        callbacks = new ArrayList<>();
        executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        baseDir = FileUtil.getCacheFolder(App.getContext(), "audio");
    }

    public void addCallback(DownloadCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void add(String url) {
        if (!TextUtils.isEmpty(url)) {
            final Request request = new Request(url);
            synchronized (requestQueue) {
                boolean hasAdd = false;
                Iterator<Request> iter = requestQueue.iterator();
                while (iter.hasNext()) {
                    Request req = iter.next();
                    if (req.url.endsWith(url)) {
                        hasAdd = true;
                    }
                }
                if (!hasAdd) {
                    requestQueue.add(request);
                    // execute runs inside the lock, so onPreDownload callbacks run while
                    // requestQueue is held.
                    execute(request);

                }
            }
        }
    }

    private void execute(final Request request) {
        for (final DownloadCallback callback : callbacks) {
            if (callback != null) {
                callback.onPreDownload(request.url);
            }
        }
        executor.execute(new Runnable() {

            @Override
            public void run() {

                request.downloading = true;
                try {
                    final String tempName = MD5Util.getStringMD5(request.url) + ".temp";
                    final String fileName = MD5Util.getStringMD5(request.url);
                    final File tempFile = new File(baseDir, tempName);
                    final File doneFile = new File(baseDir, fileName);
                    // When the finished file already exists, no download starts and no completion
                    // or error callback is sent.
                    if (!doneFile.exists()) {
                        for (DownloadCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onDownloading(request.url);
                            }
                        }
                        HttpUtil.get(request.url).open().setDownLoadListener(new Callback.DownloadCallback() {
                            @Override
                            public void onSuccess() {
                                // Renaming only after success keeps getFileFromName pointing at
                                // complete files.
                                if (tempFile.exists())
                                    tempFile.renameTo(doneFile);
                                finish(request);
                                for (DownloadCallback callback : callbacks) {
                                    if (callback != null) {
                                        callback.onCompletion(request.url);
                                    }
                                }
                            }

                            @Override
                            public void onFailure() {
                                if (tempFile.exists())
                                    tempFile.delete();
                                finish(request);
                                for (DownloadCallback callback : callbacks) {
                                    if (callback != null) {
                                        callback.onError(request.url);
                                    }
                                }
                            }
                        }).toFile(tempFile);
                    }
                } catch (Exception e) {
                    // Any exception while building or starting the request is reported as onError
                    // after the request leaves the queue.
                    finish(request);
                    for (DownloadCallback callback : callbacks) {
                        if (callback != null) {
                            callback.onError(request.url);
                        }
                    }
                }
            }
        });
    }

    private void finish(Request request) {
        synchronized (requestQueue) {
            // Request has no equals override, so removal matches this exact object, not another
            // request with the same URL.
            if (requestQueue.contains(request)) {
                requestQueue.remove(request);
            }
        }
    }

    /**
     * Reads without the lock, relying on LinkedBlockingQueue's weakly consistent iterator, and
     * uses the same endsWith rule as add.
     */
    public boolean isInDownloadTask(String url) {
        boolean isInDownloadTask = false;
        Iterator<Request> iter = requestQueue.iterator();
        while (iter.hasNext()) {
            Request req = iter.next();
            if (req.url.endsWith(url)) {
                isInDownloadTask = true;
            }
        }
        return isInDownloadTask;
    }

    /**
     * Returns where path would be stored whether or not it has been downloaded, so callers test
     * exists() for completion.
     */
    public File getFileFromName(String path) {
        final String fileName = MD5Util.getStringMD5(path);
        return new File(baseDir, fileName);
    }

    public interface DownloadCallback {
        void onPreDownload(String url);

        void onDownloading(String url);

        void onError(String url);

        void onCompletion(String url);
    }

    public class Request {
        String url;
        boolean downloading = false;

        public Request(String url) {
            this.url = url;
            this.downloading = false;
        }
    }
}

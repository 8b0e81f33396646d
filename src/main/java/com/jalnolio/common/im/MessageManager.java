/*
 * Uploads chat media through the protocol layer and reports the resulting remote URL to a
 * SimpleListener. Images are first recompressed into a timestamped JPEG under the "im" cache
 * folder on a fresh thread and then sent as a TaskUtil task. Audio is sent as given, from the
 * calling thread. Both paths read the same reply shape: result 1 with a data.url string succeeds,
 * any other result passes the reply's message to onError, and network failures go to the inherited
 * handleError. Listener calls for parsed replies are posted through the inherited handler.
 */
package com.jalnolio.common.im;

import com.jalnolio.common.AbstractManager;
import com.jalnolio.common.ProtocolLib;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.TaskUtil;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.FileUtil;
import com.jalnolio.hive.util.ImageUtil;

import java.io.File;

import org.json.JSONObject;

public class MessageManager extends AbstractManager {
    private static MessageManager INSTANCE;

    public static MessageManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MessageManager();
        }
        return INSTANCE;
    }

    /**
     * The new thread keeps compression off the caller's thread, and the upload is then started
     * from that thread through TaskUtil.
     */
    public void uploadImage(final File file, final SimpleListener<String> listener) {
        new Thread() {
            @Override
            public void run() {
                // The millisecond timestamp keeps separate calls from writing the same target file
                // unless two start in the same millisecond.
                File target = new File(FileUtil.getCacheFolder(App.getContext(), "im"), "compress_"
                        + System.currentTimeMillis() + ".jpg");
                File tmpFile = ImageUtil.getCompressBitmap(file.getAbsolutePath(), target);
                // A null or zero-length result means compression produced nothing usable, so the
                // error path runs with an empty message and no upload starts.
                if (tmpFile == null || tmpFile.length() == 0) {
                    handleError(listener, "");
                    return;
                }
                // Passing false and a duration of 0 sets this call apart from uploadAudio, which
                // passes true and the recording time.
                TaskUtil.newTask(ProtocolLib.uploadForIM(false, tmpFile, 0), new TaskUtil.Listener() {
                    @Override
                    public void onFinish(final JSONObject jsonObject) {
                        // The compressed copy is deleted once any server reply arrives, whatever
                        // its result, but the network-error path leaves it in the cache folder.
                        tmpFile.delete();
                        if (jsonObject.optInt("result") == 1) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            // If result is 1 but data is missing, neither onFinish nor onError
                            // reaches the listener.
                            if (dataObject != null) {
                                final String url = dataObject.optString("url");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onFinish(url);
                                        }
                                    }
                                });
                            }
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onError(jsonObject.optString("message"));
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onNetworkError(boolean timeout) {
                        handleError(listener, timeout);
                    }
                });
            }
        }.start();

    }

    /**
     * Unlike uploadImage, this starts the task directly on the caller's thread with the original
     * file, so nothing is compressed or deleted, and recodeTime is forwarded as the duration.
     */
    public void uploadAudio(int recodeTime, File file, final SimpleListener<String> listener) {
        TaskUtil.newTask(ProtocolLib.uploadForIM(true, file, recodeTime), new TaskUtil.Listener() {
            @Override
            public void onFinish(final JSONObject jsonObject) {
                if (jsonObject.optInt("result") == 1) {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        final String audioURL = dataObject.optString("url");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFinish(audioURL);
                                }
                            }
                        });
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(jsonObject.optString("message"));
                            }
                        }
                    });
                }
            }

            @Override
            public void onNetworkError(boolean timeout) {
                handleError(listener, timeout);
            }
        });
    }

}

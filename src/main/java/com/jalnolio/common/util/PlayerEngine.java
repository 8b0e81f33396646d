/*
 * Plays voice clips through one reused MediaPlayer, fetching remote clips through
 * DownloadDispatcher first. A repeat call to play() for the clip that is playing stops it.
 * Otherwise a local path is prepared asynchronously and started in onPrepared, while an http path
 * is mapped to its cached file and then played at once, reported as downloading, or queued. The
 * dispatcher listener reacts only to the URL matching playingPath, relays events to every
 * PlayCallback on the main looper, and on completion replays the cached file unless stop() came
 * first.
 */
package com.jalnolio.common.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerEngine implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {
    private MediaPlayer mediaPlayer;
    /**
     * Holds the http URL while its download is pending and the local file path once playback
     * starts from the cache, which is why play compares both forms.
     */
    private volatile String playingPath;
    private static volatile PlayerEngine instance;
    private boolean isStop = false;
    /**
     * Copy-on-write lets download threads iterate while callbacks are added or removed on other
     * threads.
     */
    private CopyOnWriteArrayList<PlayCallback> callbacks;
    private Handler handler;

    public static PlayerEngine getInstance() {
        if (instance == null) {
            synchronized (PlayerEngine.class) {
                if (instance == null) {
                    instance = new PlayerEngine();
                }
            }
        }
        return instance;
    }

    private PlayerEngine() {
        callbacks = new CopyOnWriteArrayList<>();
        // Bound to the main looper whichever thread first calls getInstance, so relayed events and
        // the replay after download run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        DownloadDispatcher.INSTANCE.addCallback(new DownloadDispatcher.DownloadCallback() {
            @Override
            public void onPreDownload(String url) {
                if (!TextUtils.isEmpty(playingPath) && playingPath.endsWith(url)) {
                    for (PlayCallback callback : callbacks) {
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onDownload();
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onDownloading(String url) {
                if (!TextUtils.isEmpty(playingPath) && playingPath.endsWith(url)) {
                    for (PlayCallback callback : callbacks) {
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onDownload();
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onCompletion(final String url) {
                if (!TextUtils.isEmpty(playingPath) && playingPath.endsWith(url)) {
                    // isStop is read when the posted replay runs, so a stop() made after the
                    // download finished but before this runs still prevents playback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStop) {
                                PlayerEngine.this.play(DownloadDispatcher.INSTANCE.getFileFromName(url).getAbsolutePath());
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String url) {
                if (!TextUtils.isEmpty(playingPath) && playingPath.endsWith(url)) {
                    for (PlayCallback callback : callbacks) {
                        if (callback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    private MediaPlayer build() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        return mediaPlayer;
    }

    public void play(String path) {
        if (mediaPlayer == null) {
            mediaPlayer = build();
        }
        String filePath = null;
        if (path.startsWith("http")) {
            filePath = DownloadDispatcher.INSTANCE.getFileFromName(path).getAbsolutePath();
        }
        // isPlaying is false while preparing or after completion, so a repeat call then restarts
        // the clip instead of stopping it.
        if (mediaPlayer.isPlaying() && (path.equals(playingPath) || (!TextUtils.isEmpty(filePath) && filePath.equals(playingPath)))) {
            stop();
        } else {
            playingPath = path;
            isStop = false;
            if (path.startsWith("http")) {
                File file = DownloadDispatcher.INSTANCE.getFileFromName(path);
                if (file.exists()) {
                    // The recursive call sets playingPath to the local file and prepares it within
                    // this same call.
                    play(file.getAbsolutePath());
                } else {
                    // A URL already queued only gets onDownload on the calling thread, while a new
                    // one is added and onDownload then arrives through the dispatcher's
                    // onPreDownload.
                    if (DownloadDispatcher.INSTANCE.isInDownloadTask(path)) {
                        for (PlayCallback callback : callbacks) {
                            if (callback != null) {
                                callback.onDownload();
                            }
                        }
                    } else {
                        DownloadDispatcher.INSTANCE.add(path);
                    }
                }
            } else {
                try {
                    // reset returns a reused player to its idle state so a new data source can be
                    // set after earlier playback.
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepareAsync();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stop() {
        // Callbacks hear onCompletion here only when something was audible, so stopping during
        // download or preparation notifies none of them.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            for (PlayCallback callback : callbacks) {
                if (callback != null) {
                    callback.onCompletion();
                }
            }
        }
        // isStop stops a pending download or preparation from auto-starting playback.
        isStop = true;
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setPlayCallback(PlayCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(PlayCallback callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The failed player is released and nulled so the next play() builds a fresh one, and
        // returning false marks the error as unhandled.
        release();
        for (PlayCallback callback : callbacks) {
            if (callback != null) {
                callback.onError();
            }
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A stop() during asynchronous preparation ends here, so the prepared player is neither
        // started nor announced through onPlay.
        if (isStop) {
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        for (PlayCallback callback : callbacks) {
            if (callback != null) {
                callback.onPlay();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        for (PlayCallback callback : callbacks) {
            if (callback != null) {
                callback.onCompletion();
            }
        }
    }

    public interface PlayCallback {
        void onPlay();

        void onCompletion();

        void onDownload();

        void onError();
    }
}

/*
 * Records microphone audio as AMR narrowband into a timestamped file under the "audio" cache
 * folder and reports progress through one Callback. start() configures a MediaRecorder and
 * launches a loop that adds 0.2 s per 200 ms sleep, polls the amplitude, and calls maxStop at 60
 * s. stop() and maxStop() finish the recorder after a 300 ms delay on the handler, clearing
 * isRecording so the loop exits. onStart runs on the thread that calls start(); the other
 * callbacks run on the thread that built the Handler.
 */
package com.jalnolio.common.util;

import android.media.MediaRecorder;
import android.os.Handler;

import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    public static final double MAX_RECORDER_TIME = 60; //60 sec
    public static final String AUDIO_DIR = "/audio/";
    private static final int SAMPLE_RATE_IN_HZ = 8000;
    /**
     * Elapsed seconds are counted from loop ticks, not read from the recorder, and onStop gets
     * them truncated, so 3.2 s of ticks reports 3.
     */
    private volatile float recodeTime = 0;
    private volatile boolean isRecording = false;
    private volatile MediaRecorder recorder;
    private File audioDir;
    private File filePath;
    private Handler handler;
    private Callback callback;

    private static volatile AudioRecorder instance;

    public static AudioRecorder getInstance() {
        if (instance == null) {
            synchronized (AudioRecorder.class) {
                if (instance == null) {
                    instance = new AudioRecorder();
                }
            }
        }
        return instance;
    }

    /**
     * new Handler() takes the current thread's looper, so the first getInstance() call must come
     * from a thread that has one, such as the main thread.
     */
    public AudioRecorder() {
        handler = new Handler();
        audioDir = FileUtil.getCacheFolder(App.getContext(), "audio");
    }

    public void start() {
        // A call while already recording, or when no cache folder was available, does nothing.
        if (!isRecording && audioDir != null) {
            try {
                filePath = new File(audioDir, System.currentTimeMillis() + ".amr");
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);
                recorder.setOutputFile(filePath.getAbsolutePath());
                recorder.prepare();
                recorder.start();
                // The first getMaxAmplitude call sets the starting point, so later polls report
                // the peak since the previous poll.
                recorder.getMaxAmplitude();
                // isRecording must be true before the loop thread starts, or its while condition
                // fails at once and no timing or amplitude updates happen.
                isRecording = true;
                new Thread(recording).start();
                if (callback != null) {
                    callback.onStart();
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // If prepare failed, or a busy or refused microphone made the source or the start
                // fail, this reset and release leave no half-open recorder and restore the idle
                // state.
                recorder.reset();
                recorder.release();
                recorder = null;
                isRecording = false;
                recodeTime = 0;
            }
        }
    }

    public void stop(final boolean isCancel) {
        try {
            // Once recodeTime has reached 60, stop() posts nothing and leaves finishing to the
            // maxStop call made by the loop.
            if (recodeTime < MAX_RECORDER_TIME) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The isRecording check makes a second delayed stop, or a stop after
                        // maxStop, do nothing, so the recorder is stopped and released once.
                        if (recorder != null && isRecording) {
                            isRecording = false;
                            recorder.stop();
                            recorder.release();
                            if (callback != null) {
                                if (isCancel) {
                                    callback.onCancel();
                                } else {
                                    callback.onStop(filePath.getAbsolutePath(), (int) recodeTime);
                                }

                            }
                        }
                    }
                }, 300);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void maxStop() {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (recorder != null && isRecording) {
                        isRecording = false;
                        recorder.stop();
                        recorder.release();
                        if (callback != null) {
                            callback.onStop(filePath.getAbsolutePath(), (int) recodeTime);
                        }
                    }
                }
            }, 300);
        } catch (Exception e) {
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    Runnable recording = new Runnable() {
        @Override
        public void run() {
            // recodeTime restarts at 0 for each recording, and the limit is checked before each
            // sleep, so 60 s takes about 300 ticks plus any sleep overrun.
            recodeTime = 0.0f;
            while (isRecording) {
                if (recodeTime >= MAX_RECORDER_TIME) {
                    AudioRecorder.this.maxStop();
                    break;
                }
                try {
                    Thread.sleep(200);
                    recodeTime += 0.2;
                    if (recorder != null && isRecording) {
                        final int amplitude = recorder.getMaxAmplitude();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onAmplitude(amplitude);
                                }
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public interface Callback {
        void onStart();

        void onStop(String audioPath, int time);

        void onCancel();

        void onAmplitude(int amplitude);
    }
}

/*
 * Shows a countdown on a button. start disables the button and runs an Android CountDownTimer
 * whose ticks write the prefix, the whole seconds left and the suffix. When the timer ends it
 * enables the button again, shows the finish text and calls the listener if one is set.
 */
package com.jalnolio.common.view;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Counts a button down ("<prefix><n><suffix>", disabled), then restores the finish text.
 */
public class CountDownButtonHelper {

    public interface OnFinishListener {
        void onFinish();
    }

    private final Button button;
    private final String prefix;
    private final String suffix;
    private final String finishText;
    private final CountDownTimer timer;
    private OnFinishListener listener;

    public CountDownButtonHelper(Button button, String prefix, String suffix, String finishText, int maxSeconds, int intervalSeconds) {
        this.button = button;
        this.prefix = prefix;
        this.suffix = suffix;
        this.finishText = finishText;
        timer = new CountDownTimer(maxSeconds * 1000L, intervalSeconds * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the time left up to whole seconds: 4001 ms shows 5, and 1 ms still shows
                // 1 rather than 0.
                button.setText(prefix
                        + ((millisUntilFinished + 999) / 1000) + suffix);
            }

            @Override
            public void onFinish() {
                button.setEnabled(true);
                button.setText(finishText);
                // The listener is read when the timer ends, so one set after start is still
                // called.
                if (listener != null) listener.onFinish();
            }
        };
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.listener = listener;
    }

    public void start() {
        button.setEnabled(false);
        timer.start();
    }
}

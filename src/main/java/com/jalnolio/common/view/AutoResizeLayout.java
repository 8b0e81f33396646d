package com.jalnolio.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that tells when the soft keyboard shows or hides, from its own height changing.
 */
public class AutoResizeLayout extends RelativeLayout {

    public interface SoftAlterCallback {
        void softAltered(Boolean isSoftShown);
    }

    private SoftAlterCallback callback;

    public AutoResizeLayout(Context context) {
        super(context);
    }

    public AutoResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlterCallback(SoftAlterCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (callback != null && oldh != 0 && h != oldh) {
            callback.softAltered(h < oldh);
        }
    }
}

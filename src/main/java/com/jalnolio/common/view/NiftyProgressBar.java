/*
 * Shows a progress dialog in the CustomDialog style from the pull-to-refresh library's layout,
 * with no window title. The constructor finds the message view, and withMessage sets its text and
 * returns the dialog so the call can be chained before show.
 */
package com.jalnolio.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.R;

/**
 * 进度对话框: a turning wheel with a message.
 */
public class NiftyProgressBar extends Dialog {

    private TextView tvMessage;

    public static NiftyProgressBar newInstance(Context context) {
        return new NiftyProgressBar(context);
    }

    public NiftyProgressBar(Context context) {
        super(context, R.style.CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lib_dialog_progress);
        tvMessage = (TextView) findViewById(R.id.tvProgressMessage);
    }

    public NiftyProgressBar withMessage(String message) {
        tvMessage.setText(message);
        return this;
    }
}

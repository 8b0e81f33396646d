/*
 * Builds a two-button message dialog in the CustomDialog style from the pull-to-refresh library's
 * layout, with no window title. The constructor finds the title, the message and both buttons, and
 * it wires the buttons once. The with methods change texts, visibility and listeners and return
 * the dialog, so calls can be chained before show. Each button first dismisses the dialog and then
 * calls the listener stored at click time, if there is one.
 */
package com.jalnolio.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.R;

/**
 * 提示对话框: a title, a message and two buttons; each button runs its listener and closes it.
 */
public class NiftyDialog extends Dialog {

    /**
     * Called when the dialog is cancelled, as by the back key; a button's dismiss does not call
     * it.
     */
    public interface OnCancelListener {
        void onCancel();
    }

    private TextView tvTitle;
    private TextView tvMessage;
    private Button btnOk;
    private Button btnCancel;
    /**
     * Stored rather than set on the buttons, so a listener can be changed or cleared at any time
     * before a click.
     */
    private View.OnClickListener okClick;
    private View.OnClickListener cancelClick;

    public static NiftyDialog newInstance(Context context) {
        return new NiftyDialog(context);
    }

    public NiftyDialog(Context context) {
        super(context, R.style.CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lib_dialog_nifty);
        tvTitle = (TextView) findViewById(R.id.tvDialogTitle);
        tvMessage = (TextView) findViewById(R.id.tvDialogMessage);
        btnOk = (Button) findViewById(R.id.btnDialogOk);
        btnCancel = (Button) findViewById(R.id.btnDialogCancel);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes first, so the listener runs with the dialog already dismissed; with a
                // null listener the button only closes the dialog.
                dismiss();
                if (okClick != null) okClick.onClick(v);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (cancelClick != null) cancelClick.onClick(v);
            }
        });
    }

    public NiftyDialog withTitle(String title) {
        tvTitle.setText(title);
        // Made visible here, so a dialog built without withTitle keeps the visibility the layout
        // gives the title.
        tvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public NiftyDialog withMessage(String message) {
        tvMessage.setText(message);
        return this;
    }

    public NiftyDialog withBtnOKText(String text) {
        btnOk.setText(text);
        return this;
    }

    public NiftyDialog withBtnCancleText(String text) {
        btnCancel.setText(text);
        return this;
    }

    public NiftyDialog withBtnOkClick(View.OnClickListener listener) {
        okClick = listener;
        return this;
    }

    public NiftyDialog withBtnCancelClick(View.OnClickListener listener) {
        cancelClick = listener;
        return this;
    }

    /**
     * Hides the cancel button and frees its space; its click listener stays as it was set.
     */
    public NiftyDialog withCancleGone() {
        btnCancel.setVisibility(View.GONE);
        return this;
    }

    public NiftyDialog withCancelListener(final OnCancelListener listener) {
        // Replaces any cancel listener set earlier on the dialog. The given listener is called
        // without a null check.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
        return this;
    }
}

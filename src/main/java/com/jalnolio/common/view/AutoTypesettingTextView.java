package com.jalnolio.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for addresses and other long texts.
 */
public class AutoTypesettingTextView extends TextView {

    public AutoTypesettingTextView(Context context) {
        super(context);
    }

    public AutoTypesettingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

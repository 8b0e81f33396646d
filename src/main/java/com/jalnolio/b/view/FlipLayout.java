/*
 * A ViewSwitcher whose entering child slides up from one full height below while the leaving child
 * slides up and out, each over 400 ms.
 */
package com.jalnolio.b.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;
import android.view.animation.Animation;
import android.widget.ViewSwitcher;

/**
 * Flips between its two children, the next one sliding up into view.
 */
public class FlipLayout extends ViewSwitcher {

    public FlipLayout(Context context) {
        this(context, null);
    }

    public FlipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInAnimation(slide(1f, 0f));
        setOutAnimation(slide(0f, -1f));
    }

    private static Animation slide(float from, float to) {
        // Offsets are fractions of the view's own height: 1 to 0 starts one height lower and ends
        // in place, 0 to -1 ends one height higher.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
        animation.setDuration(400);
        return animation;
    }
}

/*
 * Wraps FragmentTabHost so an optional Allow callback, set through setAllow, can veto each tab
 * switch; with no callback set every switch goes through. After attaching to the window it also
 * drops its own touch-mode listener.
 */
package com.jalnolio.b.view;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

public class DFragmentTabHost extends FragmentTabHost {
    public DFragmentTabHost(Context context) {
        super(context);
    }

    public DFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface Allow {
        boolean allow(int index);
    }

    @Override
    public void setCurrentTab(int index) {
        // A null allow means no filtering; when allow returns false the current tab stays
        // unchanged and super is never called.
        if (allow == null || allow.allow(index)) {
            super.setCurrentTab(index);
        }
    }

    Allow allow;

    public void setAllow(Allow allow) {
        this.allow = allow;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Stop the tab host from reacting to touch mode changes
        getViewTreeObserver().removeOnTouchModeChangeListener(this);
    }
}

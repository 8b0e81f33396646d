package com.jalnolio.b;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow keeps the shown child in a field of its own, which
 * ViewSwitcher.getNextView does not read, so every other flip fills the child on screen; this
 * empty shadow takes its place so that Android's ViewAnimator code runs.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}

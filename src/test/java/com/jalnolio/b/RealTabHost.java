package com.jalnolio.b;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow puts each tab's indicator on the host itself, over the
 * screen; these empty shadows takes its place so that Android's TabHost code runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * The spec gets an empty shadow as well, so its own methods also run Android's code.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}

/*
 * Exercises the upgrade dialog that LoadingActivity shows at start. setUp lowers the installed
 * version code to 0 so the check finds a newer version, then builds and sets up the activity,
 * keeping the controller so a test can pause and resume it. Update, cancel and back must each lead
 * to the activity finishing after it has started TabActivity. A forced update must ignore back and
 * hide cancel, and its update tap finishes the activity with only the download started.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.hive.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The upgrade check at the start, with the installed version below the stand-in's newest one. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private ActivityController<LoadingActivity> controller;
    private LoadingActivity loading;

    @Before
    public void setUp() throws PackageManager.NameNotFoundException {
        TestSupport.reset();
        PackageManager pm = App.getContext().getPackageManager();
        PackageInfo info = pm.getPackageInfo(App.getContext().getPackageName(), 0);
        // Reinstalling the package info with version code 0 puts the installed version below the
        // newest one the check reports.
        info.versionCode = 0;
        shadowOf(pm).installPackage(info);
        // setup takes the activity through create, start and resume, so the upgrade check has
        // begun by the time a test runs.
        controller = Robolectric.buildActivity(LoadingActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        loading = controller.get();
    }

    @Test
    public void updateOpensTheDownloadThenGoesOnToTheTabs() {
        Dialog dialog = upgradeDialog();
        assertEquals("发现新版本", ((TextView) dialog.findViewById(R.id.tvDialogTitle)).getText().toString());
        dialog.findViewById(R.id.btnDialogOk).performClick();
        // Update opens the download address with ACTION_VIEW but leaves the activity running,
        // since an optional update goes on only once the user comes back.
        Intent download = shadowOf(loading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://api.example/page/download/1", download.getDataString());
        assertFalse(loading.isFinishing());

        // Pausing and then resuming stands for returning from the download, after which the
        // activity must go on to the tabs.
        controller.pause().resume();
        assertTabsOpened();
    }

    @Test
    public void cancelGoesOnToTheTabs() {
        upgradeDialog().findViewById(R.id.btnDialogCancel).performClick();
        assertTabsOpened();
    }

    @Test
    public void backGoesOnToTheTabs() {
        // Back on an optional update must act like cancel.
        upgradeDialog().onBackPressed();
        assertTabsOpened();
    }

    @Test
    public void aForcedUpdateHasNoCancel() {
        // The dialog the start-up check opened is dismissed first, so the next dialog found is the
        // forced one opened by handleUpgrade with true.
        upgradeDialog().dismiss();
        loading.handleUpgrade("发现新版本", "http://api.example/page/download/1", "", true, null);
        Dialog forced = upgradeDialog();
        assertEquals(View.GONE, forced.findViewById(R.id.btnDialogCancel).getVisibility());
        // Back must leave the forced dialog showing.
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        forced.findViewById(R.id.btnDialogOk).performClick();
        assertTrue(loading.isFinishing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(loading).getNextStartedActivity().getAction());
        // Once the download intent is taken, none is left, so the forced path started no
        // TabActivity.
        assertEquals(null, shadowOf(loading).getNextStartedActivity());
    }

    private Dialog upgradeDialog() {
        // The dialog must also be showing, because a dismissed dialog stays the latest one until
        // another opens.
        waitFor("the upgrade dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void assertTabsOpened() {
        waitFor("the tabs", loading::isFinishing);
        Intent next;
        boolean tabs = false;
        // All started intents are drained, because others such as the download may come before the
        // tabs; the check passes if any of them targets TabActivity.
        while ((next = shadowOf(loading).getNextStartedActivity()) != null) {
            tabs |= TabActivity.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue(tabs);
    }
}

/*
 * Launches the loading screen with a launcher intent and follows each activity it starts. It takes
 * a 480x800 PNG of every screen reached, switching tabs before and after logging the foreman in.
 * Each wait runs the main looper, so delayed posts and network replies land before the shot is
 * drawn.
 */
package com.jalnolio.b;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;

import com.jalnolio.b.view.activity.GuideActivity;
import com.jalnolio.b.view.activity.LoadingActivity;
import com.jalnolio.b.view.activity.TabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: the launcher activity as Android opens it, following the app's own intents to the
 * main tabs, with a screenshot of each screen reached under the build's screens folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /**
     * Clears the app's singletons left by an earlier test in the same JVM.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void startsFromTheLauncherToTheTabs() throws IOException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jalnolio.b", LoadingActivity.class.getName());
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        screenshot(loading, "0-loading");
        // waitFor runs the looper until the splash calls finish, by which time it has started both
        // activities.
        waitFor("the splash to finish", loading::isFinishing);

        // The guide opens last, above the tabs.
        Activity guide = follow(loading);
        assertEquals(GuideActivity.class, guide.getClass());
        // Each follow consumes one started intent, so this second call reaches the tabs started
        // before the guide.
        Activity tabs = follow(loading);
        assertEquals(TabActivity.class, tabs.getClass());
        screenshot(guide, "1-guide");
        // An empty queue here proves the loading screen started exactly these two activities.
        assertEquals("the tabs open once", null, shadowOf(loading).getNextStartedActivity());

        TabHost host = tabs.findViewById(android.R.id.tabhost);
        // The wait lets the first tab's requests come back before its screenshot.
        TestSupport.settle(3000);
        screenshot(tabs, "2-tab-home");
        host.setCurrentTab(3);
        TestSupport.settle(1000);
        screenshot(tabs, "3-tab-me");

        // Logs in through the managers rather than the UI, so the tabs opened from here on load as
        // logged in.
        TestSupport.loginForeman();
        host.setCurrentTab(1);
        TestSupport.settle(3000);
        // Checks that the switch held after the tab's requests came back.
        assertEquals(1, host.getCurrentTab());
        screenshot(tabs, "4-tab-customers");
        host.setCurrentTab(2);
        TestSupport.settle(3000);
        screenshot(tabs, "5-tab-messages");
        host.setCurrentTab(3);
        TestSupport.settle(1000);
        screenshot(tabs, "6-tab-me-logged-in");
    }

    /**
     * Measures and lays out the decor view at a fixed 480x800 and draws it into a bitmap. The
     * NATIVE graphics mode makes this render real pixels.
     */
    static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = 480, height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screens.dir property chooses the folder, with target/screens as the default.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        assertTrue(dir.isDirectory() || dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

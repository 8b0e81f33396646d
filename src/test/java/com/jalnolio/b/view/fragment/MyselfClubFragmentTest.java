/*
 * Robolectric tests of the me tab, which TabActivity shows when started with the extra "tab" set
 * to 3. Each test clicks the tab's views and reads the results from view texts, toasts, dialogs
 * and the intents the activity starts. Every test begins from TestSupport.reset and builds the
 * activity through openMe, which keeps the controller so a test can pause and resume it. Most
 * state a test needs, such as a cached picture, a lowered version code or a fetched phone number,
 * is set up before the tab opens; the first test instead logs in afterwards. Started screens are
 * checked by class name or by action and data, and only the about-us test reads the content of the
 * screen it reaches, through TestSupport.follow.
 */
package com.jalnolio.b.view.fragment;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.text;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.SystemInfoManager;
import com.jalnolio.b.quote.view.QuotationManageActivity;
import com.jalnolio.b.view.activity.AboutUsActivity;
import com.jalnolio.b.view.activity.ForemanDetailActivity;
import com.jalnolio.b.view.activity.IssuesFeedbackActivity;
import com.jalnolio.b.view.activity.LoginActivity;
import com.jalnolio.b.view.activity.MyCooperationActivity;
import com.jalnolio.b.view.activity.MyRecruitJobActivity;
import com.jalnolio.b.view.activity.NoteActivity;
import com.jalnolio.b.view.activity.TabActivity;
import com.jalnolio.hive.util.DigitalUtil;
import com.sunny.ImageLoader2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyselfClubFragmentTest {

    /**
     * Robolectric's application, used to build intents and to reach the shadowed package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by openMe; a test that pauses and resumes the activity must call openMe first.
     */
    private ActivityController<TabActivity> controller;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private TabActivity openMe() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // fragment's views can be found straight away.
        controller = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class).putExtra("tab", 3)).setup();
        TestSupport.settle(200);
        return controller.get();
    }

    /**
     * Returns null when nothing was started. Robolectric's getNextStartedActivity takes the intent
     * off its queue, so each call sees the next start in order.
     */
    private static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void loggedOutOffersTheLoginAndLoggedInShowsTheAccount() {
        TabActivity tabs = openMe();
        assertEquals("点击头像登录", text(tabs, R.id.tvAccount));
        tabs.findViewById(R.id.ivAvatar).performClick();
        Intent login = shadowOf(tabs).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The default 0 makes a missing "flag" extra fail the check instead of matching by chance.
        assertEquals(3, login.getIntExtra("flag", 0));

        TestSupport.loginForeman();
        // Pausing and resuming lets the shown account change without rebuilding the activity; the
        // next assertions expect the name the login set.
        controller.pause().resume();
        assertEquals("王建国", text(tabs, R.id.tvAccount));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.ivVAuthenticate).getVisibility());
        ImageView avatar = tabs.findViewById(R.id.ivAvatar);
        // The avatar arrives asynchronously, so the check is polled; it passes only when the view
        // holds a bitmap 120 pixels wide.
        waitFor("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 120);
    }

    @Test
    public void showsTheImageCacheSizeAndClearsIt() {
        ImageLoader2 loader = ImageLoader2.init(app);
        // The picture is loaded and cached before the tab opens, so the size the fragment shows is
        // above zero.
        ImageLoader2.loadRemote("http://api.example/pic/cache-test.png", new ImageView(app));
        waitFor("a cached picture", () -> loader.sizeDiskCache() > 0);
        TabActivity tabs = openMe();
        // The expected label goes through the same DigitalUtil conversion and "M" suffix, from the
        // cache size read at this moment.
        assertEquals(DigitalUtil.formatDouble(DigitalUtil.byte2Mb(loader.sizeDiskCache())) + "M", text(tabs, R.id.tvImageFolderSize));
        tabs.findViewById(R.id.rlClearCache).performClick();
        assertEquals("图片缓存已清除", ShadowToast.getTextOfLatestToast());
        assertEquals("0M", text(tabs, R.id.tvImageFolderSize));
        // Checks the disk cache itself as well as the label, so a label reset alone would not
        // pass.
        assertEquals(0, loader.sizeDiskCache());
    }

    /** The answer "已是最新版本" comes to onError on the worker thread, which must not touch the views there. */
    @Test
    public void checkUpdateSaysTheVersionIsTheLatest() {
        TabActivity tabs = openMe();
        tabs.findViewById(R.id.rlCheckUpgrade).performClick();
        // The progress dialog opened by the click is kept to check later that the answer dismissed
        // it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        // The "new" marker must stay hidden when the version is already the latest.
        assertEquals(View.GONE, tabs.findViewById(R.id.tvHasNew).getVisibility());
    }

    @Test
    public void checkUpdateOffersTheNewerVersion() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Lowering the app's own version code to 0 before the tab opens makes the upgrade check
        // see a newer version on the server.
        info.versionCode = 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        TabActivity tabs = openMe();
        tabs.findViewById(R.id.rlCheckUpgrade).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The offer counts as shown once the latest dialog is a different one from the progress
        // dialog.
        waitFor("the offer", () -> ShadowDialog.getLatestDialog() != progress);
        Dialog offer = ShadowDialog.getLatestDialog();
        // The dialog's ids come from the pull-to-refresh library's R class, not from the app's.
        assertEquals("发现新版本", ((TextView) offer.findViewById(com.handmark.pulltorefresh.library.R.id.tvDialogTitle)).getText().toString());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.tvHasNew).getVisibility());
        offer.findViewById(com.handmark.pulltorefresh.library.R.id.btnDialogOk).performClick();
        Intent download = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://api.example/page/download/1", download.getDataString());
    }

    @Test
    public void contactServiceDialsTheNumberOfTheUpgradeCheck() {
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        // Registers a handler for ACTION_DIAL so that a package manager query for a dialer finds
        // one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
        // The start checks for an upgrade as LoadingActivity does; the answer brings the number.
        SystemInfoManager.getInstance().checkUpgrade(5000, new SystemInfoManager.UpgradeListener() {
            @Override
            public void onUpgrade(String downloadUrl, String title, String msg, boolean needUpdate) {
            }

            @Override
            public void onError(String warning) {
            }
        });
        // The phone number is fetched asynchronously by the upgrade check, so the test waits for
        // it before opening the tab.
        waitFor("the number", () -> SystemInfoManager.getInstance().getTel() != null);
        TabActivity tabs = openMe();
        assertEquals("400-800-1234", text(tabs, R.id.tvCallNum));
        tabs.findViewById(R.id.rlContactCS).performClick();
        Intent dial = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's data is "tel:" followed by the same number that tvCallNum shows.
        assertEquals("tel:400-800-1234", dial.getDataString());
    }

    @Test
    public void aboutUsShowsTheServersText() {
        TabActivity tabs = openMe();
        tabs.findViewById(R.id.rlAboutUs).performClick();
        Activity about = follow(tabs);
        assertEquals(AboutUsActivity.class, about.getClass());
        // The text arrives asynchronously, so the check is polled, and only its beginning is
        // compared.
        waitFor("the text", () -> text(about, R.id.tvContent).startsWith("工长助手"));
    }

    @Test
    public void theEntriesOpenTheirScreens() {
        // The foreman is logged in before the tab opens; the loop then expects each entry to start
        // its own screen.
        TestSupport.loginForeman();
        TabActivity tabs = openMe();
        // The two arrays are parallel: a click on entries[i] must start screens[i], so a new entry
        // needs its screen at the same index.
        int[] entries = {R.id.rlFeedback, R.id.tvMyCooperation, R.id.tvMyRecruitment, R.id.rlQuoteManage, R.id.rlNote, R.id.tvMyJob};
        Class<?>[] screens = {IssuesFeedbackActivity.class, MyCooperationActivity.class, MyRecruitJobActivity.class,
                QuotationManageActivity.class, NoteActivity.class, ForemanDetailActivity.class};
        for (int i = 0; i < entries.length; i++) {
            tabs.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), started(tabs));
        }
        // After the six clicks the queue of started activities must be empty, so no click started
        // a second screen.
        assertNull(started(tabs));
    }
}

/*
 * Tests the home tab inside TabActivity. Most tests open it through home, which waits until the
 * order count and the section row are shown, then check banners, flipping dynamics, section
 * badges, the quotation and upgrade entries, the counters, the error panel and the cached
 * homepage. A network failure comes from offline, which points the http.proxyPort system property
 * at a port just freed; setUp saves that property and tearDown restores it. The cache tests edit
 * the JSON stored under CacheManager's homepage key and then call nextStart. Main looper idling
 * drives the timed banner and flip rotations.
 */
package com.jalnolio.b.view.fragment;

import static com.jalnolio.b.TestSupport.logged;
import static com.jalnolio.b.TestSupport.pull;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.manager.CacheManager;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.quote.view.QuotationManageActivity;
import com.jalnolio.b.quote.view.QuotePreviewActivityForC;
import com.jalnolio.b.view.FlipLayout;
import com.jalnolio.b.view.activity.CooperationActivity;
import com.jalnolio.b.view.activity.DynamicActivity;
import com.jalnolio.b.view.activity.GrabWorkActivity;
import com.jalnolio.b.view.activity.LoginActivity;
import com.jalnolio.b.view.activity.NewsActivity;
import com.jalnolio.b.view.activity.RecruitJobActivity;
import com.jalnolio.b.view.activity.TabActivity;
import com.jalnolio.b.view.activity.WebActivity;
import com.jalnolio.common.view.LoopViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

/** The home tab: the homepage with its banners, dynamics, counts and sections, its cache and its error panel. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * The proxy port seen before the test; offline tests put it back before they expect the server
     * again, and tearDown always restores it.
     */
    private String proxyPort;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Cleared along with the rest of the test state so no homepage refresh time carries over
        // from an earlier test.
        CC.resetHomepageRefreshTime();
        proxyPort = System.getProperty("http.proxyPort");
    }

    @After
    public void tearDown() {
        System.setProperty("http.proxyPort", proxyPort);
    }

    @Test
    public void pullLoadsTheHomepageWithCountsAndSections() {
        Activity tabs = home();
        // The count must be positive: the pattern rejects a leading zero, so "0名业主" and "07名业主"
        // fail while "12名业主" passes.
        assertTrue(text(tabs, R.id.tvOrderCount).matches("[1-9]\\d*名业主"));
        assertTrue(text(tabs, R.id.tvMeasureCount).matches("\\d+次量房机会"));
        assertTrue(text(tabs, R.id.tvContractsCount).matches("\\d+份合同"));
        for (int id : new int[]{R.id.tvRecruit, R.id.tvCooperation, R.id.tvPastime, R.id.tvQuoteTip}) {
            assertTrue(text(tabs, id).length() > 0);
        }
        // Nothing was seen before, so each section has something new.
        for (int id : new int[]{R.id.ivRecruit, R.id.ivCooperation, R.id.ivPastime}) {
            assertEquals(View.VISIBLE, tabs.findViewById(id).getVisibility());
        }
        // The count of homepage requests is taken first so the wait below sees one more after the
        // pull; a plain presence check would already pass on the load that home made.
        int loads = logged("app.worker.chiefIndex last_access_time=1");
        pull(tabs.findViewById(R.id.lvList), true);
        waitFor("the homepage again", () -> logged("app.worker.chiefIndex last_access_time=1") > loads);
    }

    @Test
    public void bannersLoopByThemselvesAndOpenTheirPageOrGrabWork() {
        Activity tabs = home();
        LoopViewPager pager = tabs.findViewById(R.id.loopPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.indicator).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.ivLoop).getVisibility());
        // Four banners, starting on the first.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // banner finds the page currently shown and returns its image.
        banner(tabs, pager).performClick();
        Intent page = shadowOf(tabs).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("工长认证升级", page.getStringExtra("title"));
        assertEquals("http://api.example/page/banner/1", page.getStringExtra("url"));

        // Seven seconds of main looper time move the pager on by exactly one banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(1, pager.getCurrentItem());
        banner(tabs, pager).performClick();
        Intent grab = shadowOf(tabs).getNextStartedActivity();
        assertEquals(GrabWorkActivity.class.getName(), grab.getComponent().getClassName());
        // This banner opens grab work with its id, and the URL carries the same id.
        assertEquals("60001", grab.getStringExtra("id"));
        assertEquals("http://api.example/page/scramble/60001", grab.getStringExtra("url"));

        // After the last banner comes the first again.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void dynamicsFlipTwoAtATime() {
        Activity tabs = home();
        FlipLayout flip = tabs.findViewById(R.id.flipLayout);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.llFlip).getVisibility());
        // text1 and text2 are the two lines of the flip view now shown.
        String first = flipText(flip, R.id.text1), second = flipText(flip, R.id.text2);
        assertTrue(first, first.startsWith("恭喜") && first.contains("工长"));
        assertTrue(!first.equals(second) && second.startsWith("恭喜"));
        // Three seconds of looper time flip to the next pair, whose first line must differ from
        // both lines before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String third = flipText(flip, R.id.text1);
        assertTrue(third, third.startsWith("恭喜") && !third.equals(first) && !third.equals(second));
        assertTrue(flipText(flip, R.id.text2).startsWith("恭喜"));
    }

    /** The fault: the empty entry that pads the stand-in's 5 dynamics showed as "恭喜null  null  工长null". */
    @Test
    public void thePaddingOfAnOddCountOfDynamicsShowsAnEmptyLine() {
        FlipLayout flip = home().findViewById(R.id.flipLayout);
        String seen = "";
        // Three flips of two lines fill six slots, enough to cover five dynamics padded to six.
        for (int i = 0; i < 3; i++) {
            seen += flipText(flip, R.id.text1) + "|" + flipText(flip, R.id.text2) + "|";
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // An empty line shows as two adjacent separators, as in "C||" when the last text2 is
        // empty.
        assertTrue(seen, seen.contains("||") && !seen.contains("null"));
    }

    @Test
    public void sectionsClearTheirBadgeAndOpenTheirScreens() {
        Activity tabs = home();
        // Each pair holds a section's panel and its new badge.
        int[][] sections = {{R.id.llRecruit, R.id.ivRecruit}, {R.id.llCooperation, R.id.ivCooperation}, {R.id.llPastime, R.id.ivPastime}};
        Class<?>[] screens = {RecruitJobActivity.class, CooperationActivity.class, NewsActivity.class};
        for (int i = 0; i < 3; i++) {
            tabs.findViewById(sections[i][0]).performClick();
            // A tap hides the badge with INVISIBLE, not GONE.
            assertEquals(View.INVISIBLE, tabs.findViewById(sections[i][1]).getVisibility());
            assertEquals(screens[i].getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void quotationsOpenByAccount() {
        Activity tabs = home();
        View quote = tabs.findViewById(R.id.llQuote);
        quote.performClick();
        Intent login = shadowOf(tabs).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The default of -9 makes a missing flag fail instead of passing as 0.
        assertEquals(0, login.getIntExtra("flag", -9));

        // A newly registered account is taken to the customer preview; the foreman login below is
        // taken to quotation management.
        TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        quote.performClick();
        assertEquals(QuotePreviewActivityForC.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        TestSupport.loginForeman();
        quote.performClick();
        assertEquals(QuotationManageActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        // The stand-in has no manager account: the foreman's account is turned into one.
        AccountManager.getInstance().getAccount().face = Account.Face.Manager;
        quote.performClick();
        // A manager gets no screen, only a dialog with the message checked below.
        assertEquals(null, shadowOf(tabs).getNextStartedActivity());
        assertEquals(tabs.getString(R.string.b_only_foreman_operate),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogMessage)).getText().toString());
    }

    @Test
    public void upgradeOpensLoginOrTheUpgradePage() {
        Activity tabs = home();
        // Logged out, the upgrade icon first shows a dialog, and its OK leads to login with flag
        // -1.
        tabs.findViewById(R.id.ivUpdate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
        Intent login = shadowOf(tabs).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The default of 0 makes a missing flag fail.
        assertEquals(-1, login.getIntExtra("flag", 0));

        TestSupport.loginForeman();
        tabs.findViewById(R.id.ivUpdate).performClick();
        Intent page = shadowOf(tabs).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("认证升级", page.getStringExtra("title"));
        assertTrue(page.getStringExtra("url").startsWith("http://mobile.example/RegisterUpgrade/index?ucode="));
        // The upgrade URL also carries the city name as a query parameter.
        assertTrue(page.getStringExtra("url").contains("&city_name="));
    }

    @Test
    public void countersOpenTheDynamics() {
        Activity tabs = home();
        for (int id : new int[]{R.id.llFlip, R.id.llOrder, R.id.llMeasure, R.id.llContracts}) {
            tabs.findViewById(id).performClick();
            assertEquals(DynamicActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aFailedLoadShowsTheErrorPanelAndATapRetries() throws IOException {
        offline();
        Activity tabs = TestSupport.start(TabActivity.class, new Intent());
        View error = tabs.findViewById(R.id.llError);
        waitFor("the error panel", () -> error.getVisibility() == View.VISIBLE);
        // The proxy is restored before the tap so the retry can reach the server.
        System.setProperty("http.proxyPort", proxyPort);
        error.performClick();
        // The panel hides on the tap itself, before the retry's answer arrives.
        assertEquals(View.GONE, error.getVisibility());
        waitFor("the homepage", () -> text(tabs, R.id.tvOrderCount).endsWith("名业主"));
    }

    @Test
    public void theNextStartShowsTheCachedHomepageWithASingleBannerAlone() throws Exception {
        home();
        // The cached homepage keeps one banner only.
        CacheManager.Key key = CacheManager.Key.forHomepage();
        JSONObject cached = new JSONObject(CacheManager.getInstance().getContent(key).content);
        JSONObject data = cached.getJSONObject("data");
        // Keeps only focus_list[1], whose id 60001 the single-banner click below expects.
        data.put("focus_list", new JSONArray().put(data.getJSONArray("focus_list").get(1)));
        CacheManager.getInstance().saveContent(key, System.currentTimeMillis(), cached.toString());

        offline();
        // Offline before the next start, so only the cache can fill the screen.
        Activity tabs = nextStart();
        assertTrue(text(tabs, R.id.tvOrderCount).endsWith("名业主"));
        // With a single banner, the static image takes the place of the pager and its indicator.
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.ivLoop).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.loopPager).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.indicator).getVisibility());
        tabs.findViewById(R.id.ivLoop).performClick();
        assertEquals("60001", shadowOf(tabs).getNextStartedActivity().getStringExtra("id"));
        // The failed refresh still raises a toast while the cached page stays.
        waitFor("the network error", () -> ShadowToast.getLatestToast() != null);
    }

    /** The fault: the read mark went to another cache record than the one the home page shows. */
    @Test
    public void aSectionReadOnceStaysReadOnTheNextStart() throws IOException {
        Activity tabs = home();
        // The tap marks the recruit section read before the restart reads the cache.
        tabs.findViewById(R.id.llRecruit).performClick();
        offline();
        Activity again = nextStart();
        assertEquals(View.INVISIBLE, again.findViewById(R.id.ivRecruit).getVisibility());
        // Cooperation was never tapped, so only the recruit badge stays hidden.
        assertEquals(View.VISIBLE, again.findViewById(R.id.ivCooperation).getVisibility());
    }

    /** The fault: a homepage without its three sections crashed on a tap of their panels, and on its next load. */
    @Test
    public void aHomepageWithoutItsSectionsStillOpensThemAndLoadsAgain() throws Exception {
        home();
        CacheManager.Key key = CacheManager.Key.forHomepage();
        JSONObject cached = new JSONObject(CacheManager.getInstance().getContent(key).content);
        for (String section : new String[]{"job_recruit_type", "project_cooperation_type", "recreation_type"}) {
            cached.getJSONObject("data").remove(section);
        }
        CacheManager.getInstance().saveContent(key, System.currentTimeMillis(), cached.toString());

        offline();
        Activity tabs = nextStart();
        // The text helper also returns "" for a view that is absent, so this passes whether the
        // text is empty or the view is missing.
        assertEquals("", text(tabs, R.id.tvRecruit));
        int[] panels = {R.id.llRecruit, R.id.llCooperation, R.id.llPastime};
        Class<?>[] screens = {RecruitJobActivity.class, CooperationActivity.class, NewsActivity.class};
        for (int i = 0; i < 3; i++) {
            tabs.findViewById(panels[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        }
        System.setProperty("http.proxyPort", proxyPort);
        // Back online, a pull loads the full homepage and the section text comes back.
        pull(tabs.findViewById(R.id.lvList), true);
        waitFor("the sections from the server", () -> text(tabs, R.id.tvRecruit).length() > 0);
    }

    /** Opens the tabs and waits for the homepage and its section row. */
    private static Activity home() {
        Activity tabs = TestSupport.start(TabActivity.class, new Intent());
        // Waits for the section row as well as the order count, since the section tests click into
        // it.
        waitFor("the homepage", () -> text(tabs, R.id.tvOrderCount).endsWith("名业主") && tabs.findViewById(R.id.llRecruit) != null);
        return tabs;
    }

    /** Starts the tabs again, as on the next start of the app, and waits for what the cache shows. */
    private static Activity nextStart() {
        // Cleared so the new start does not count the previous load as its last refresh.
        CC.resetHomepageRefreshTime();
        return home();
    }

    /** Sends the app's requests to a port where nothing listens. */
    private static void offline() throws IOException {
        // Port 0 asks for any free port; the socket closes at the end of the try, leaving a port
        // where nothing listens, so proxied requests fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    private static View banner(Activity tabs, LoopViewPager pager) {
        // The home fragment is found by the tag "0" in the tab activity's support fragment
        // manager.
        Fragment home = ((FragmentActivity) tabs).getSupportFragmentManager().findFragmentByTag("0");
        // FragmentPagerAdapter names its pages by the looping position, one past the real one.
        String tag = "android:switcher:" + R.id.loopPager + ":" + (pager.getCurrentItem() + 1);
        // Banner pages live in the home fragment's child fragment manager, not the activity's.
        return home.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.ivBig);
    }

    private static String flipText(FlipLayout flip, int id) {
        // Reads from the flip's currently shown child only.
        return ((TextView) flip.getCurrentView().findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns "" for a missing view, so callers can test text before the layout has it.
        return view == null ? "" : view.getText().toString();
    }
}

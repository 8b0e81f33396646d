/*
 * Exercises the cooperation list, its filters, the publishing form and the user's own list in
 * Robolectric against the server. City picking, option choosing, list rows and next-activity
 * capture come from RecruitJobActivityTest. Tests create fixtures directly through
 * UniverseManager.publishCooperation in the city picked last, then poll the adapter's rows with
 * waitFor. One test reads the server's request log from the stub.log system property, and two
 * recreate activities to check state after a configuration change.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.countingListener;
import static com.jalnolio.b.TestSupport.pull;
import static com.jalnolio.b.TestSupport.waitFor;
import static com.jalnolio.b.view.activity.RecruitJobActivityTest.choose;
import static com.jalnolio.b.view.activity.RecruitJobActivityTest.list;
import static com.jalnolio.b.view.activity.RecruitJobActivityTest.next;
import static com.jalnolio.b.view.activity.RecruitJobActivityTest.pickCity;
import static com.jalnolio.b.view.activity.RecruitJobActivityTest.row;
import static com.jalnolio.b.view.activity.RecruitJobActivityTest.rows;
import static com.jalnolio.b.view.activity.RecruitJobActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model.City;
import com.jalnolio.b.model2.Cooperation;
import com.jalnolio.hive.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/** Cooperation: browsing with the city, house type and new/old filters, publishing, the user's own. */
@RunWith(RobolectricTestRunner.class)
public class CooperationActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void browsesCooperationsByCityHouseTypeAndNewOld() {
        ActivityController<CooperationActivity> controller = Robolectric.buildActivity(CooperationActivity.class).setup();
        CooperationActivity activity = controller.get();
        pickCity(controller, "北京");
        ListView list = list(activity, R.id.list);
        waitFor("the cooperations of 北京", () -> rows(list).size() > 1);
        assertTrue(rows(list).stream().allMatch(c -> ((Cooperation) c).cityName.equals("北京")));
        // At least one old house must be listed at first, so the 新房 filter visibly narrows the
        // list.
        assertTrue(rows(list).stream().anyMatch(c -> !((Cooperation) c).isNew));

        // The panel opens asynchronously, hence the short settle before choosing tv2, the second
        // entry, which the label then shows.
        activity.findViewById(R.id.llOption3).performClick();
        TestSupport.settle(200);
        activity.findViewById(R.id.tv2).performClick();
        assertEquals("新房", ((TextView) activity.findViewById(R.id.tvOption3)).getText().toString());
        waitFor("only new houses", () -> rows(list).size() > 1 && rows(list).stream().allMatch(c -> ((Cooperation) c).isNew));
        // Other house types must still be present so that the 三居 filter below narrows the list.
        assertTrue(rows(list).stream().anyMatch(c -> ((Cooperation) c).houseType != 3));

        activity.findViewById(R.id.llOption2).performClick();
        TestSupport.settle(200);
        activity.findViewById(R.id.tv4).performClick();
        assertEquals("三居", ((TextView) activity.findViewById(R.id.tvOption2)).getText().toString());
        waitFor("only new 三居", () -> !rows(list).isEmpty()
                && rows(list).stream().allMatch(c -> ((Cooperation) c).isNew && ((Cooperation) c).houseName.equals("三居")));

        // A resolver for ACTION_DIAL lets the phone icon start the dialer, which is captured as
        // the application's next started activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), new ResolveInfo());
        row(list, 0).findViewById(R.id.iv_mobile).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + ((Cooperation) rows(list).get(0)).mobile), dial.getData());
    }

    @Test
    public void pagesOlderCooperationsOnPullUpAndNewerOnPullDown() {
        TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        ActivityController<CooperationActivity> controller = Robolectric.buildActivity(CooperationActivity.class).setup();
        pickCity(controller, "林芝");
        PullToRefreshListView view = controller.get().findViewById(R.id.list);
        ListView list = view.getRefreshableView();
        // Each publish waits for its own callback, so the areas 100 to 115 are stored in order,
        // oldest first.
        for (int i = 0; i < 16; i++) publish(100 + i);
        pull(view, true);
        // A page holds 15 items, newest first, so the first page runs from 115 down to 101. The
        // pull up then adds only 100, at index 15.
        waitFor("the first page", () -> rows(list).size() == 15);
        pull(view, false);
        waitFor("the older page", () -> rows(list).size() == 16);
        assertEquals(100, ((Cooperation) rows(list).get(15)).area);

        publish(999);
        // A pull down reloads from the newest, so area 999 moves to the top.
        pull(view, true);
        waitFor("the newer one on top", () -> ((Cooperation) rows(list).get(0)).area == 999);
    }

    @Test
    public void publishesACooperationFromTheList() {
        String mobile = TestSupport.newMobile();
        TestSupport.register(mobile, TestSupport.PASSWORD);
        ActivityController<CooperationActivity> controller = Robolectric.buildActivity(CooperationActivity.class).setup();
        CooperationActivity activity = controller.get();
        pickCity(controller, "拉萨");
        activity.findViewById(R.id.iv_release).performClick();
        ActivityController<ReleaseCooperationActivity> form = next(activity, ReleaseCooperationActivity.class);
        ReleaseCooperationActivity release = form.get();
        assertEquals("发布工程合作", ((TextView) release.findViewById(R.id.tv_title)).getText().toString());

        // The checks run in order: city first, then an area above 0, then a progress. Each click
        // stops at the first gap.
        release.findViewById(R.id.tv_release).performClick();
        assertEquals("请填选择城市", ShadowToast.getTextOfLatestToast());
        touch(release.findViewById(R.id.et_select1));
        pickCity(form, "拉萨");
        ((TextView) release.findViewById(R.id.et_select2)).setText("0");
        release.findViewById(R.id.tv_release).performClick();
        assertEquals("请填写合理的房屋面积", ShadowToast.getTextOfLatestToast());
        ((TextView) release.findViewById(R.id.et_select2)).setText("76");
        choose(release.findViewById(R.id.et_select3), "二居");
        ((TextView) release.findViewById(R.id.et_select4)).setText("88000");
        release.findViewById(R.id.tv_release).performClick();
        assertEquals("请填选择装修进度", ShadowToast.getTextOfLatestToast());
        choose(release.findViewById(R.id.et_select5), "施工中");
        release.findViewById(R.id.tv_old).performClick();
        ((TextView) release.findViewById(R.id.et_phone)).setText(mobile);
        release.findViewById(R.id.tv_release).performClick();
        waitFor("the cooperation to be published", release::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming makes the list reload and pick up the published cooperation.
        controller.pause().resume();
        ListView list = list(activity, R.id.list);
        waitFor("the new cooperation in the list", () -> rows(list).stream().anyMatch(c -> ((Cooperation) c).mobile.equals(mobile)
                && !((Cooperation) c).isNew && ((Cooperation) c).houseName.equals("二居") && ((Cooperation) c).area == 76
                && ((Cooperation) c).budget == 88000 && ((Cooperation) c).progressName.equals("施工中")));
    }

    @Test
    public void editsAndDeletesTheUsersOwnCooperations() {
        TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        UniverseManager.setSelectCity(new City("0893", "山南"), false);
        // Both go into 山南, the city set just above; 60 is published last and is listed first.
        publish(50);
        publish(60);
        ActivityController<MyCooperationActivity> controller = Robolectric.buildActivity(MyCooperationActivity.class).setup();
        MyCooperationActivity activity = controller.get();
        ListView list = list(activity, R.id.list);
        waitFor("my two cooperations", () -> rows(list).size() == 2);

        row(list, 0).performClick();
        ActivityController<ReleaseCooperationActivity> form = next(activity, ReleaseCooperationActivity.class);
        ReleaseCooperationActivity release = form.get();
        assertEquals("编辑工程合作", ((TextView) release.findViewById(R.id.tv_title)).getText().toString());
        // The edit form is filled from the tapped row, which shows that row 0 is the area 60
        // cooperation.
        assertEquals("60", ((TextView) release.findViewById(R.id.et_select2)).getText().toString());
        ((TextView) release.findViewById(R.id.et_select4)).setText("123456");
        release.findViewById(R.id.tv_release).performClick();
        waitFor("the edit to be saved", release::isFinishing);
        controller.pause().resume();
        waitFor("the edited budget", () -> ((Cooperation) rows(list).get(0)).budget == 123456);
        assertEquals(2, rows(list).size());

        // A long click on row 1, area 50, opens the delete dialog, and btnDialogOk confirms it.
        row(list, 1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
        waitFor("the cooperation deleted", () -> rows(list).size() == 1);
        controller.pause().resume();
        // After a reload and a second's wait the deleted cooperation must still be gone, so the
        // deletion was made on the server, not only in the list.
        TestSupport.settle(1000);
        assertEquals(1, rows(list).size());
        assertEquals(60, ((Cooperation) rows(list).get(0)).area);
    }

    @Test
    public void asksForTheUsersCooperationsAPageAtATime() throws Exception {
        TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        String ucode = AccountManager.getInstance().getUCode();
        ActivityController<MyCooperationActivity> controller = Robolectric.buildActivity(MyCooperationActivity.class).setup();
        String[] request = new String[1];
        waitFor("the request for my cooperations", () -> {
            try {
                for (String line : Files.readAllLines(Paths.get(System.getProperty("stub.log")), StandardCharsets.UTF_8)) {
                    // The last matching line wins. The trailing space after the ucode stops a
                    // longer ucode sharing this prefix from matching.
                    if (line.contains("myProjectCooperationList") && line.contains("ucode=" + ucode + " ")) request[0] = line;
                }
            } catch (java.io.IOException e) {
                // An unreadable log counts as not yet found, so the wait keeps polling.
                return false;
            }
            return request[0] != null;
        });
        // The spaces around limit=15 stop a value such as 150 from passing.
        assertTrue(request[0], request[0].contains(" limit=15 "));
        controller.pause();
    }

    /** The faults: a filter panel that Android built again, as after a rotation, crashed without the value it was opened with, and a choice in it crashed the screen. */
    @Test
    public void anOpenFilterPanelIsBuiltAgainWithItsChoiceMarked() {
        UniverseManager.setSelectCity(new City("010", "北京"), true);
        ActivityController<CooperationActivity> controller = Robolectric.buildActivity(CooperationActivity.class).setup();
        int marked = controller.get().getResources().getColor(R.color.dark_red);
        // The same steps run for both panels: open, recreate, check that tv1, the entry marked by
        // default, is in dark_red, then choose tv2. Choosing must close the panel, leaving no
        // fragment in fl.
        for (int option : new int[]{R.id.llOption2, R.id.llOption3}) {
            controller.get().findViewById(option).performClick();
            TestSupport.settle(200);
            controller.recreate();
            TestSupport.settle(200);
            assertEquals(marked, ((TextView) controller.get().findViewById(R.id.tv1)).getCurrentTextColor());
            controller.get().findViewById(R.id.tv2).performClick();
            TestSupport.settle(200);
            assertNull(controller.get().getSupportFragmentManager().findFragmentById(R.id.fl));
        }
    }

    /** A filled form recreated (as on rotation) shows its city's name but holds no city: publishing asks for the city again. */
    @Test
    public void aFormRecreatedAfterItsCityPickAsksForTheCityAgain() {
        String mobile = TestSupport.newMobile();
        TestSupport.register(mobile, TestSupport.PASSWORD);
        ActivityController<ReleaseCooperationActivity> form = Robolectric.buildActivity(ReleaseCooperationActivity.class).setup();
        touch(form.get().findViewById(R.id.et_select1));
        pickCity(form, "拉萨");
        ((TextView) form.get().findViewById(R.id.et_select2)).setText("76");
        choose(form.get().findViewById(R.id.et_select3), "二居");
        ((TextView) form.get().findViewById(R.id.et_select4)).setText("88000");
        choose(form.get().findViewById(R.id.et_select5), "施工中");
        ((TextView) form.get().findViewById(R.id.et_phone)).setText(mobile);

        form.recreate();
        ReleaseCooperationActivity release = form.get();
        assertEquals("拉萨", ((TextView) release.findViewById(R.id.et_select1)).getText().toString());
        release.findViewById(R.id.tv_release).performClick();
        assertEquals("请填选择城市", ShadowToast.getTextOfLatestToast());
        touch(release.findViewById(R.id.et_select1));
        // Once the city is picked again, the remaining fields kept through the recreate are enough
        // to publish.
        pickCity(form, "拉萨");
        release.findViewById(R.id.tv_release).performClick();
        waitFor("the cooperation to be published", release::isFinishing);
    }

    /** Publishes a new 三居 of this area in the city picked last, as the form does. */
    private static void publish(int area) {
        // Each call waits until the listener has counted one completion. Callers can rely on each
        // cooperation being stored before the next is sent.
        AtomicInteger done = new AtomicInteger();
        UniverseManager.getInstance().publishCooperation(null, true, App.getCityCode(), App.getCityName(), area, 3, 100000, 1, "13600000020", countingListener(done));
        waitFor("a cooperation published", () -> done.get() == 1);
    }
}

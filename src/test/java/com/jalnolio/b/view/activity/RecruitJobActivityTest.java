/*
 * Robolectric tests for the recruit and job board: browsing RecruitJobActivity, publishing and
 * editing through ReleaseRecruitJobActivity, and managing the user's own posts in
 * MyRecruitJobActivity. Static helpers drive the screens by touch: pickCity walks through
 * ChangeCityActivity and hands its result back, choose picks from a pop-up select, next builds the
 * activity started last, and rows reads a list's items. Posts are seeded through UniverseManager
 * with App.getCityCode(), so the city last set decides where they land. Server effects are checked
 * through TestSupport.logged, and waitForReplies lets a list's outstanding answers arrive before a
 * delete is confirmed.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.countingListener;
import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.pull;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model.City;
import com.jalnolio.b.model2.Job;
import com.jalnolio.b.model2.Recruit;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Recruits and jobs: browsing with the city, category and pay filters, publishing, the user's own posts. */
@RunWith(RobolectricTestRunner.class)
public class RecruitJobActivityTest {

    @Before
    public void setUp() {
        // No one is logged in here; the tests that publish register a fresh mobile themselves.
        TestSupport.reset();
    }

    @Test
    public void browsesRecruitsAndJobsByCityCategoryAndPay() {
        // setup() runs the activity up to resumed, by which time the first visit has started the
        // city picker.
        ActivityController<RecruitJobActivity> controller = Robolectric.buildActivity(RecruitJobActivity.class).setup();
        RecruitJobActivity activity = controller.get();
        // The first visit asks for a city.
        pickCity(controller, "北京");
        assertEquals("北京", ((TextView) activity.findViewById(R.id.tvOption1)).getText().toString());
        ListView recruits = list(activity, R.id.list_recruit);
        // More than one row is needed so the filters below have something to narrow.
        waitFor("the recruits of 北京", () -> rows(recruits).size() > 1);
        for (Object row : rows(recruits)) assertEquals("北京", ((Recruit) row).cityName);
        // At least one other work type is present first, so the 水电工 filter is seen to remove rows.
        assertTrue(rows(recruits).stream().anyMatch(r -> !((Recruit) r).workType.equals("水电工")));

        activity.findViewById(R.id.llOption2).performClick();
        // The 200 ms wait lets the option menu show before its item is tapped.
        TestSupport.settle(200);
        activity.findViewById(R.id.tvOption2_2).performClick();
        assertEquals("水电工", ((TextView) activity.findViewById(R.id.tvOption2)).getText().toString());
        // The non-empty check matters: allMatch on an empty list is true and would pass at once.
        waitFor("only 水电工", () -> !rows(recruits).isEmpty() && rows(recruits).stream().allMatch(r -> ((Recruit) r).workType.equals("水电工")));

        activity.findViewById(R.id.llOption3).performClick();
        TestSupport.settle(200);
        activity.findViewById(R.id.tvOption3_3).performClick();
        // The pay filter is added on top of the work type, so both must hold on every row.
        waitFor("only 水电工 at 200~300/天", () -> !rows(recruits).isEmpty()
                && rows(recruits).stream().allMatch(r -> ((Recruit) r).pay.equals("200~300/天") && ((Recruit) r).workType.equals("水电工")));

        activity.findViewById(R.id.tv_job).performClick();
        ListView jobs = list(activity, R.id.list_job);
        waitFor("the jobs of 北京", () -> rows(jobs).size() > 1);
        for (Object row : rows(jobs)) assertEquals("北京", ((Job) row).cityName);

        // A row's phone icon dials its number.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), new ResolveInfo());
        // row builds the view through the adapter, so its phone icon works without the row being
        // on screen.
        row(jobs, 0).findViewById(R.id.iv_mobile).performClick();
        // The dial intent is read from the application, where Robolectric records started
        // activities.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + ((Job) rows(jobs).get(0)).mobile), dial.getData());

        // The pick is kept: the next visit asks no more.
        RecruitJobActivity again = Robolectric.buildActivity(RecruitJobActivity.class).setup().get();
        // No activity is started, the city picker included, since the city from the first visit
        // was kept.
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        assertEquals("北京", ((TextView) again.findViewById(R.id.tvOption1)).getText().toString());
    }

    @Test
    public void pagesOlderPostsOnPullUpAndNewerOnPullDown() {
        // A fresh account is registered first; the recruits below are published under it.
        TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        ActivityController<RecruitJobActivity> controller = Robolectric.buildActivity(RecruitJobActivity.class).setup();
        pickCity(controller, "林芝");
        PullToRefreshListView view = controller.get().findViewById(R.id.list_recruit);
        ListView recruits = view.getRefreshableView();
        // Twenty-one recruits with mobiles 13600001000 to 13600001020, published oldest first.
        for (int i = 0; i < 21; i++) publishRecruit("1", "1", "1360000" + (1000 + i));
        // Pulling down loads the first page, and it holds 20 of the 21.
        pull(view, true);
        waitFor("the first page", () -> rows(recruits).size() == 20);
        pull(view, false);
        waitFor("the older page", () -> rows(recruits).size() == 21);
        // Index 20 is the oldest recruit, the first one published.
        assertEquals("13600001000", ((Recruit) rows(recruits).get(20)).mobile);

        publishRecruit("2", "5", "13600002000");
        pull(view, true);
        // Pulling down again puts the newest recruit, 13600002000, first.
        waitFor("the newer post on top", () -> ((Recruit) rows(recruits).get(0)).mobile.equals("13600002000"));
    }

    @Test
    public void publishesARecruitFromTheReleaseButton() {
        String mobile = TestSupport.newMobile();
        TestSupport.register(mobile, TestSupport.PASSWORD);
        ActivityController<RecruitJobActivity> controller = Robolectric.buildActivity(RecruitJobActivity.class).setup();
        RecruitJobActivity activity = controller.get();
        pickCity(controller, "拉萨");
        activity.findViewById(R.id.iv_release).performClick();
        TestSupport.settle(200);
        // From the release menu, tv_release_job opens the form for a job.
        activity.findViewById(R.id.tv_release_job).performClick();
        ActivityController<ReleaseRecruitJobActivity> form = next(activity, ReleaseRecruitJobActivity.class);
        ReleaseRecruitJobActivity release = form.get();
        assertEquals("发布求职信息", ((TextView) release.findViewById(R.id.tv_Title)).getText().toString());

        release.findViewById(R.id.tv_release).performClick();
        // The form checks work type first, then city, then the phone number, and shows one toast
        // per failed check.
        assertEquals("请选择工种", ShadowToast.getTextOfLatestToast());
        choose(release.findViewById(R.id.et_select1), "木工");
        choose(release.findViewById(R.id.et_select2), "300~400/天");
        release.findViewById(R.id.tv_release).performClick();
        assertEquals("请选择工作城市", ShadowToast.getTextOfLatestToast());
        // Touching the city field starts the city picker, whose pick pickCity hands back to the
        // form.
        touch(release.findViewById(R.id.et_select3));
        pickCity(form, "拉萨");
        ((TextView) release.findViewById(R.id.et_phone)).setText("12345");
        release.findViewById(R.id.tv_release).performClick();
        // A five-digit number is rejected as a phone number.
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        ((TextView) release.findViewById(R.id.et_phone)).setText(mobile);
        release.findViewById(R.id.tv_release).performClick();
        waitFor("the post to be published", release::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // The board goes through pause and resume after the form closes, as when returning to it.
        controller.pause().resume();
        activity.findViewById(R.id.tv_job).performClick();
        ListView jobs = list(activity, R.id.list_job);
        waitFor("the new job in the list", () -> rows(jobs).stream().anyMatch(j -> ((Job) j).mobile.equals(mobile)
                && ((Job) j).workType.equals("木工") && ((Job) j).pay.equals("300~400/天")));
        // Extra "select" 1 opens the user's posts on the jobs tab, 0 on recruits.
        MyRecruitJobActivity mine = Robolectric.buildActivity(MyRecruitJobActivity.class, new Intent().putExtra("select", 1)).setup().get();
        ListView myJobs = list(mine, R.id.list_job);
        waitFor("the new job among mine", () -> rows(myJobs).size() == 1 && ((Job) rows(myJobs).get(0)).cityName.equals("拉萨"));
    }

    @Test
    public void editsAndDeletesTheUsersOwnRecruitsAndJobs() {
        TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        // Setting 山南 makes App.getCityCode() give 0893 to every publish below.
        UniverseManager.setSelectCity(new City("0893", "山南"), false);
        publishRecruit("1", "2", "13600000011");
        publishRecruit("3", "4", "13600000012");
        publishJob("4", "1", "13600000013");
        publishJob("4", "1", "13600000014");
        ActivityController<MyRecruitJobActivity> controller = Robolectric.buildActivity(MyRecruitJobActivity.class,
                new Intent().putExtra("select", 0)).setup();
        MyRecruitJobActivity activity = controller.get();
        ListView recruits = list(activity, R.id.list_recruit);
        waitFor("my two recruits", () -> rows(recruits).size() == 2);

        // A tap opens the post to edit.
        row(recruits, 0).performClick();
        ActivityController<ReleaseRecruitJobActivity> form = next(activity, ReleaseRecruitJobActivity.class);
        ReleaseRecruitJobActivity release = form.get();
        assertEquals("编辑招工信息", ((TextView) release.findViewById(R.id.tv_Title)).getText().toString());
        // Row 0 holds 13600000012, the recruit published last: the list shows newest first.
        assertEquals("13600000012", ((TextView) release.findViewById(R.id.et_phone)).getText().toString());
        choose(release.findViewById(R.id.et_select2), "面议");
        release.findViewById(R.id.tv_release).performClick();
        waitFor("the edit to be saved", release::isFinishing);
        controller.pause().resume();
        // After resuming, the first row shows the edited pay.
        waitFor("the edited pay", () -> ((Recruit) rows(recruits).get(0)).pay.equals("面议"));
        // The edit changed the post in place; the count stays at two.
        assertEquals(2, rows(recruits).size());

        // A long press deletes after confirming.
        TestSupport.waitForReplies();
        // Row 1 is the older recruit, 13600000011, so 13600000012 is the one left.
        row(recruits, 1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
        waitFor("the recruit deleted", () -> rows(recruits).size() == 1);
        assertEquals("13600000012", ((Recruit) rows(recruits).get(0)).mobile);

        activity.findViewById(R.id.tv_job).performClick();
        ListView jobs = list(activity, R.id.list_job);
        waitFor("my two jobs", () -> rows(jobs).size() == 2);
        // The tab asks for the list twice; a person confirms after both answers.
        TestSupport.waitForReplies();
        // Row 0 is the newest job, 13600000014, so 13600000013 remains.
        row(jobs, 0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
        waitFor("the job deleted", () -> rows(jobs).size() == 1);
        controller.pause().resume();
        TestSupport.settle(1000);
        // After a resume and a second's wait, the list still holds only 13600000013.
        assertEquals("13600000013", ((Job) rows(jobs).get(0)).mobile);
    }

    /** The fault: a second delete confirmed before the first answer took another post off the list than it deleted. */
    @Test
    public void twoDeletesInARowTakeTheirOwnPostsOffTheList() {
        TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        UniverseManager.setSelectCity(new City("0893", "山南"), false);
        for (int i = 1; i <= 3; i++) {
            // Recruits 13600000021 to 23 and jobs 13600000031 to 33, with the highest number
            // published last.
            publishRecruit("1", "1", "1360000002" + i);
            publishJob("1", "1", "1360000003" + i);
        }
        MyRecruitJobActivity activity = Robolectric.buildActivity(MyRecruitJobActivity.class, new Intent().putExtra("select", 0)).setup().get();
        ListView recruits = list(activity, R.id.list_recruit);
        waitFor("my three recruits", () -> rows(recruits).size() == 3);
        // The two newest, numbers 23 and 22, are deleted, so number 21 must be the one left.
        deleteFirstTwo(recruits);
        waitFor("two recruits deleted", () -> rows(recruits).size() == 1);
        assertEquals("13600000021", ((Recruit) rows(recruits).get(0)).mobile);

        activity.findViewById(R.id.tv_job).performClick();
        ListView jobs = list(activity, R.id.list_job);
        waitFor("my three jobs", () -> rows(jobs).size() == 3);
        deleteFirstTwo(jobs);
        waitFor("two jobs deleted", () -> rows(jobs).size() == 1);
        assertEquals("13600000031", ((Job) rows(jobs).get(0)).mobile);
    }

    /** Once the list's answers are all in, confirms the delete of the first two rows, the second before the answer to the first. */
    private static void deleteFirstTwo(ListView list) {
        // After this wait, the only answers still to come are those of the deletes.
        TestSupport.waitForReplies();
        for (int i = 0; i < 2; i++) {
            row(list, i).performLongClick();
            // The next long press and confirm run without waiting for the answer to this one.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
        }
    }

    /** The fault: a city picked in a publish form took the place of each later request's own city. */
    @Test
    public void anEditKeepsThePostsOwnCityAfterAnotherIsPickedInAPublishForm() {
        TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        // A second fresh mobile is only the post's contact number, never registered.
        String mobile = TestSupport.newMobile();
        UniverseManager.setSelectCity(new City("0893", "山南"), false);
        publishRecruit("1", "2", mobile);
        // What a publish form does with its city pick.
        UniverseManager.setSelectCity(new City("021", "上海"), false);
        MyRecruitJobActivity activity = Robolectric.buildActivity(MyRecruitJobActivity.class, new Intent().putExtra("select", 0)).setup().get();
        ListView recruits = list(activity, R.id.list_recruit);
        waitFor("my recruit", () -> rows(recruits).size() == 1);
        row(recruits, 0).performClick();
        ReleaseRecruitJobActivity release = next(activity, ReleaseRecruitJobActivity.class).get();
        release.findViewById(R.id.tv_release).performClick();
        waitFor("the edit to be saved", release::isFinishing);
        // Exactly one save must carry an id, as an edit does, with this mobile and the post's own
        // city code 0893, not 上海's.
        assertEquals(1, TestSupport.logged("app.worker.saverecruit", " id=", "mobile=" + mobile, "city_code=0893"));
    }

    /** A filled form recreated (as on rotation) shows its city's name but holds no city: publishing asks for the city again. */
    @Test
    public void aFormRecreatedAfterItsCityPickAsksForTheCityAgain() {
        String mobile = TestSupport.newMobile();
        TestSupport.register(mobile, TestSupport.PASSWORD);
        // flag 0 opens a blank form.
        ActivityController<ReleaseRecruitJobActivity> form = Robolectric.buildActivity(ReleaseRecruitJobActivity.class,
                new Intent().putExtra("flag", 0)).setup();
        choose(form.get().findViewById(R.id.et_select1), "木工");
        choose(form.get().findViewById(R.id.et_select2), "面议");
        touch(form.get().findViewById(R.id.et_select3));
        pickCity(form, "拉萨");
        ((TextView) form.get().findViewById(R.id.et_phone)).setText(mobile);

        // recreate() rebuilds the activity through its saved state, as a rotation would.
        form.recreate();
        ReleaseRecruitJobActivity release = form.get();
        // The field's text survives recreation, but the picked city does not.
        assertEquals("拉萨", ((TextView) release.findViewById(R.id.et_select3)).getText().toString());
        release.findViewById(R.id.tv_release).performClick();
        assertEquals("请选择工作城市", ShadowToast.getTextOfLatestToast());
        touch(release.findViewById(R.id.et_select3));
        // The controller's current activity is the recreated one, so the pick goes to the new
        // form.
        pickCity(form, "拉萨");
        release.findViewById(R.id.tv_release).performClick();
        waitFor("the post to be published", release::isFinishing);
    }

    /** Publishes a recruit in the city picked last, as the form does. */
    private static void publishRecruit(String workcate, String pay, String mobile) {
        AtomicInteger done = new AtomicInteger();
        // The city code is read at call time, so it follows the last setSelectCity or picker
        // result.
        UniverseManager.getInstance().publishRecruit(workcate, pay, App.getCityCode(), mobile, null, countingListener(done));
        // The counting listener must reach exactly 1, one answer for this one publish.
        waitFor("a recruit published", () -> done.get() == 1);
    }

    private static void publishJob(String workcate, String pay, String mobile) {
        AtomicInteger done = new AtomicInteger();
        // Same as publishRecruit, for a job.
        UniverseManager.getInstance().publishJob(workcate, pay, App.getCityCode(), mobile, null, countingListener(done));
        waitFor("a job published", () -> done.get() == 1);
    }

    /** Builds the activity the given one started last, checking its type. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // The started intent is consumed, and the new activity is built from it, so its extras
        // carry over.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A finger lifted on a view, as a tap ends. */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The down and up come 50 ms apart at one point, as a tap does.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Taps a pop-up select field and picks the item with this text. */
    static void choose(View field, String text) {
        touch(field);
        // The pop-up is the one the tap opened, taken as the application's latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = popup.getContentView().findViewById(R.id.list);
        for (int i = 0; i < items.getCount(); i++) {
            // Every item whose text equals the wanted one is clicked, then the field must show
            // that text.
            if (text.equals(items.getItemAtPosition(i))) items.performItemClick(null, i, i);
        }
        assertEquals(text, ((TextView) field).getText().toString());
    }

    /** The view of the item at this index of a list. */
    static View row(ListView list, int index) {
        // A null convertView makes the adapter build a new view, so any index works, even for rows
        // not on screen; the index is offset past the header views.
        return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
    }

    /** Opens the city picker the host started, taps the city and hands the pick back as Android does. */
    static void pickCity(ActivityController<? extends Activity> host, String name) {
        Activity activity = host.get();
        // Peeking keeps the request intent so the result can be handed back to it.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Activity picker = follow(activity);
        assertEquals(ChangeCityActivity.class, picker.getClass());
        ListView cities = picker.findViewById(R.id.lv_city);
        for (int i = 0; i < cities.getCount(); i++) {
            Object item = cities.getItemAtPosition(i);
            if (item instanceof City && name.equals(((City) item).cityName)) {
                // Only the first city with this name is clicked; header rows or other non-City
                // items are skipped.
                cities.performItemClick(null, i, i);
                break;
            }
        }
        // A click on a city must finish the picker with its result.
        assertTrue(picker.isFinishing());
        host.pause();
        // The result is delivered while the host is paused and it resumes after, as on returning
        // from the picker.
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        host.resume();
    }

    static ListView list(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** The items a list shows, past its loading header. */
    static List<Object> rows(ListView list) {
        // Items from getHeaderViewsCount() up to getCount() are taken, each read through
        // getItemAtPosition.
        List<Object> items = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        return items;
    }
}

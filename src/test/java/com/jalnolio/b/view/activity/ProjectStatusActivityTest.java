/*
 * Robolectric tests for the site album (ProjectStatusActivity), the contract view and the publish
 * form, with a foreman logged in for every test. Most tests first seed posts straight through
 * ConstructionManager. They then start an activity and poll with waitFor until the list, toast or
 * dialog reaches the state under test. Publishing runs from the album into
 * PublishProjectStatusActivity, which finishes with result code 9001; the test hands that result
 * back to the album, which then shows the new post first. Requests are checked through serverLog()
 * and TestSupport.logged.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.listenerInto;
import static com.jalnolio.b.TestSupport.serverLog;
import static com.jalnolio.b.TestSupport.stopOnTheLastRow;
import static com.jalnolio.b.TestSupport.text;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.ConstructionManager;
import com.jalnolio.b.manager.ProjectInfoManager;
import com.jalnolio.b.model2.Post;
import com.jalnolio.common.util.AudioRecorder;
import com.jalnolio.common.util.DownloadDispatcher;
import com.jalnolio.common.util.PlayerEngine;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.hive.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** A site's album, its contract, and publishing a post of the site's progress. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectStatusActivityTest {

    /**
     * Runs before each test: TestSupport state is reset first and the foreman login comes after
     * it, so every test starts from the same user and data.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.loginForeman();
    }

    @Test
    public void contractShowsItsRows() {
        // The contract screen reads its project from the lower-case "project_id" extra, while the
        // album screens below use "PROJECT_ID".
        Activity contract = TestSupport.start(ViewContractActivity.class, new Intent().putExtra("project_id", "30001"));
        ListView list = ((PullToRefreshListView) contract.findViewById(R.id.list)).getRefreshableView();
        // Waiting for more than two rows past the header means the first data row is laid out
        // before it is read.
        waitFor("the contract's rows", () -> list.getChildCount() > list.getHeaderViewsCount() + 2);
        // Child index getHeaderViewsCount() is the first data row, since header views come first
        // among the children.
        View first = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("合同编号", ((TextView) first.findViewById(R.id.tvName)).getText().toString());
        assertEquals("HT-2024-0301", ((TextView) first.findViewById(R.id.tvValue)).getText().toString());
    }

    @Test
    public void albumPagesOpensPicturesAndPlaysVoice() throws Exception {
        // Twenty posts are seeded so the first page is full: the wait below expects exactly 20
        // rows past the headers.
        for (int i = 0; i < 20; i++) {
            publish("30003", "第" + i + "条", "", "", new ArrayList<>());
        }
        ProjectStatusActivity album = TestSupport.start(ProjectStatusActivity.class,
                new Intent().putExtra("PROJECT_ID", "30003").putExtra("text", "陈女士  方庄"));
        ListView list = ((PullToRefreshListView) album.findViewById(R.id.lvConstructionDetail)).getRefreshableView();
        int headers = list.getHeaderViewsCount();
        waitFor("a page of posts", () -> list.getCount() - headers == 20);
        assertEquals("陈女士  方庄", ((TextView) album.findViewById(R.id.tvWorkerTitle)).getText().toString());

        // A newer post, with voice and two pictures, leads after a pull.
        String voice = upload(new byte[]{35, 33, 65, 77, 82, 10});
        // The seconds value "3" is what the row later shows as 3" on tvVoice.
        publish("30003", "带语音的一条", voice, "3",
                new ArrayList<>(Arrays.asList("http://api.example/pic/site-1.png", "http://api.example/pic/site-2.png")));
        ((PullToRefreshListView) album.findViewById(R.id.lvConstructionDetail)).setRefreshing();
        // Pulling down loads newer posts, so the voice post must take the first data row.
        waitFor("the newer post", () -> list.getChildCount() > headers && "带语音的一条".equals(text(list.getChildAt(headers), R.id.tv_content)));

        // The older posts come as the list reaches its end, until there are no more.
        stopOnTheLastRow(list);
        // Stopping on the last row asks for the page older than the first 20; with 21 posts in
        // all, the count goes past 20.
        waitFor("older posts", () -> list.getCount() - headers > 20);
        stopOnTheLastRow(list);
        // A second stop at the end finds nothing older, and the album says so with its "已加载完"
        // toast.
        waitFor("the end of the album", () -> "已加载完".equals(ShadowToast.getTextOfLatestToast()));

        list.setSelection(0);
        waitFor("the top", () -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > headers);
        // After scrolling back up, the first data row is the voice post with two pictures.
        View post = list.getChildAt(headers);
        ((ViewGroup) post.findViewById(R.id.nicePic)).getChildAt(1).performClick();
        // Tapping the second picture starts the enlarge view; follow builds the activity the album
        // started.
        Activity enlarge = TestSupport.follow(album);
        assertEquals(ProjectEnlargeActivity.class, enlarge.getClass());
        // "2/2" is the tapped picture's place among the post's two pictures.
        assertEquals("2/2", ((TextView) enlarge.findViewById(R.id.tvNum)).getText().toString());

        String cached = DownloadDispatcher.INSTANCE.getFileFromName(voice).getAbsolutePath();
        // ShadowMediaPlayer can only play a data source that has MediaInfo registered; here that
        // is 3000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A one-element array lets the anonymous callback set a flag the waiting lambda can read.
        boolean[] playing = new boolean[1];
        PlayerEngine.getInstance().setPlayCallback(callback(playing));
        assertEquals("3\"", text(post, R.id.tvVoice));
        post.findViewById(R.id.tvVoice).performClick();
        waitFor("the voice to play", () -> playing[0]);
        // Playing fetched the clip from its URL into the cache file first, so that file is no
        // longer empty.
        assertTrue(new File(cached).length() > 0);
    }

    /** The faults: a post without pictures, drawn in the row of one with pictures, showed that one's pictures, and kept room for pictures. */
    @Test
    public void aPostWithoutPicturesShowsNoneInTheRowOfOneWithPictures() {
        publish("30003", "有图的一条", "", "", new ArrayList<>(Arrays.asList("http://api.example/pic/site-1.png")));
        ProjectStatusActivity album = TestSupport.start(ProjectStatusActivity.class,
                new Intent().putExtra("PROJECT_ID", "30003").putExtra("text", "陈女士  方庄"));
        ListView list = ((PullToRefreshListView) album.findViewById(R.id.lvConstructionDetail)).getRefreshableView();
        int headers = list.getHeaderViewsCount();
        waitFor("the post with a picture", () -> list.getChildCount() > headers && "有图的一条".equals(text(list.getChildAt(headers), R.id.tv_content)));
        // The first row holds one picture view, one for each picture URL of the post.
        assertEquals(1, ((ViewGroup) list.getChildAt(headers).findViewById(R.id.nicePic)).getChildCount());

        publish("30003", "无图的一条", "", "", new ArrayList<>());
        ((PullToRefreshListView) album.findViewById(R.id.lvConstructionDetail)).setRefreshing();
        // The newer post takes the first row, which was just laid out with the picture post.
        waitFor("the post without pictures", () -> "无图的一条".equals(text(list.getChildAt(headers), R.id.tv_content)));
        assertEquals(0, ((ViewGroup) list.getChildAt(headers).findViewById(R.id.nicePic)).getChildCount());
        // Height 0 checks that the emptied picture grid takes no room in the row.
        assertEquals(0, list.getChildAt(headers).findViewById(R.id.nicePic).getHeight());
    }

    @Test
    public void publishesPhotosVoiceAndDescriptionAtTheTopOfTheAlbum() throws Exception {
        // Without a resolvable ACTION_PICK activity, the photo chooser's album choice has nothing
        // to start.
        allowPicking();
        ProjectStatusActivity album = TestSupport.start(ProjectStatusActivity.class,
                new Intent().putExtra("PROJECT_ID", "30002").putExtra("text", "刘先生  双榆树"));
        ListView list = ((PullToRefreshListView) album.findViewById(R.id.lvConstructionDetail)).getRefreshableView();
        int headers = list.getHeaderViewsCount();
        // The album must show at least two posts before the add button is used.
        waitFor("the posts", () -> list.getCount() - headers >= 2);
        album.findViewById(R.id.btnAdd).performClick();
        // Peeking leaves the intent for follow but keeps it, so the result can be handed back to
        // this same request later.
        Intent toPublish = shadowOf(album).peekNextStartedActivityForResult().intent;
        PublishProjectStatusActivity publish = (PublishProjectStatusActivity) TestSupport.follow(album);
        ViewGroup pics = publish.findViewById(R.id.gvPics);
        ViewGroup stages = publish.findViewById(R.id.gvState);
        // The stage grid is filled once it has all seven stage cells.
        waitFor("the stages", () -> stages.getChildCount() == 7);

        addPhoto(publish, photo("a"));
        addPhoto(publish, photo("b"));
        // Two photos plus the trailing add tile make three children.
        assertEquals(3, pics.getChildCount());
        pics.getChildAt(0).performClick();
        TestSupport.settle(300);
        // Tapping a photo and waiting 300 ms brings up its delete button; one photo and the add
        // tile remain.
        publish.findViewById(R.id.btnDelete).performClick();
        waitFor("one photo left", () -> pics.getChildCount() == 2);

        publish.findViewById(R.id.btnPublish).performClick();
        // With a photo but no stage, publishing stops at the stage check and shows it in a
        // NiftyDialog.
        assertEquals("施工阶段为必选项，请您填写。", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // Stage cell 1 is the one the album later shows as "施工阶段：水电改造".
        stages.getChildAt(1).findViewById(R.id.tvStatus).performClick();

        // A clip is recorded, played and removed; then another is recorded to go out.
        String clip = record(publish);
        // The first clip is given a 1000 ms length so it can be played before it is removed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        boolean[] playing = new boolean[1];
        PlayerEngine.getInstance().setPlayCallback(callback(playing));
        publish.findViewById(R.id.tvPlayVoice).performClick();
        waitFor("the clip to play", () -> playing[0]);
        publish.findViewById(R.id.btnDelVoice).performClick();
        // Deleting the voice hides its row, and only then can record run again.
        assertEquals(View.GONE, publish.findViewById(R.id.llShowVoice).getVisibility());
        record(publish);

        // nanoTime modulo 1000 adds up to three digits, so the regex below matches this post's
        // request rather than one from an earlier run.
        String description = "水路打压完成" + System.nanoTime() % 1000;
        ((EditText) publish.findViewById(R.id.etDescription)).setText(description);
        publish.findViewById(R.id.btnPublish).performClick();
        waitFor("the post to go out", publish::isFinishing);
        // 9001 is the result the album waits for to refresh.
        assertEquals(9001, shadowOf(publish).getResultCode());
        // (?s) lets .* cross lines, while [^\n]* keeps both lookaheads and work_des on the one
        // publish line; the space after the description ends it, and "-> 1" must follow on that
        // line.
        assertTrue(serverLog().matches("(?s).*app\\.worker\\.publish (?=[^\\n]*pic_urls=http)(?=[^\\n]*voice_url=http)[^\\n]*work_des="
                + description + " [^\\n]*-> 1.*"));

        // Handing 9001 back for the peeked request makes the album reload, so the new post comes
        // first.
        shadowOf(album).receiveResult(toPublish, 9001, null);
        waitFor("the new post at the top", () -> list.getChildCount() > headers && description.equals(text(list.getChildAt(headers), R.id.tv_content)));
        View post = list.getChildAt(headers);
        assertEquals("施工阶段：水电改造", text(post, R.id.tv_status));
        assertEquals(View.VISIBLE, post.findViewById(R.id.tvVoice).getVisibility());
        // One photo was left after the delete, so the post shows one picture.
        assertEquals(1, ((ViewGroup) post.findViewById(R.id.nicePic)).getChildCount());
    }

    @Test
    public void publishWithoutPhotoAsksForOne() {
        // Started straight from the form, with a stage and text but no photo.
        PublishProjectStatusActivity publish = TestSupport.start(PublishProjectStatusActivity.class,
                new Intent().putExtra("PROJECT_ID", "30002").putExtra("text", "刘先生"));
        ViewGroup stages = publish.findViewById(R.id.gvState);
        waitFor("the stages", () -> stages.getChildCount() == 7);
        stages.getChildAt(0).findViewById(R.id.tvStatus).performClick();
        ((EditText) publish.findViewById(R.id.etDescription)).setText("只有文字");
        publish.findViewById(R.id.btnPublish).performClick();
        // The photo check comes after the stage check, so a stage is picked first to reach it.
        assertEquals("请选择图片", dialogMessage());
        TestSupport.settle(1000);
        // One second later the form is still open: nothing was sent.
        assertFalse(publish.isFinishing());
    }

    /** Stopping at the end of an album with no posts yet, or after its last page, leaves loading more on for later posts. */
    @Test
    public void stoppingAtTheEndBeforeAnyPostOrAfterTheLastPageKeepsLoadingMoreOn() {
        ProjectStatusActivity album = TestSupport.start(ProjectStatusActivity.class,
                new Intent().putExtra("PROJECT_ID", "30007").putExtra("text", "赵女士  回龙观"));
        PullToRefreshListView view = album.findViewById(R.id.lvConstructionDetail);
        ListView list = view.getRefreshableView();
        // The wait ends once the album has asked for project 30007's list, so its empty answer has
        // come back.
        waitFor("the empty album", () -> TestSupport.logged("app.worker.albumlist", "project_id=30007") > 0);
        TestSupport.settle(300);
        // Stopping at the end of the empty album must not turn loading more off.
        stopOnTheLastRow(list);
        TestSupport.settle(300);

        publish("30007", "进场", "", "", new ArrayList<>());
        view.setRefreshing();
        // The pull shows exactly one post, the first one published.
        waitFor("the first post", () -> list.getCount() == list.getHeaderViewsCount() + 1);
        // The last item is the oldest post; its id is what a request for older posts sends as
        // end_id.
        String first = ((Post) list.getItemAtPosition(list.getCount() - 1)).remoteID;
        stopOnTheLastRow(list);
        waitFor("the end of the album", () -> "已加载完".equals(ShadowToast.getTextOfLatestToast()));
        // The trailing space in "end_id=<id> " stops a longer id with the same start from
        // matching; only one such request so far.
        assertEquals(1, TestSupport.logged("app.worker.albumlist", "project_id=30007", "end_id=" + first + " "));

        publish("30007", "拆改", "", "", new ArrayList<>());
        view.setRefreshing();
        waitFor("the newer post", () -> list.getCount() == list.getHeaderViewsCount() + 2);
        stopOnTheLastRow(list);
        // After the newer post, stopping at the end asks again from the same oldest id, so the
        // count of such requests reaches 2.
        waitFor("another page asked for", () -> TestSupport.logged("app.worker.albumlist", "project_id=30007", "end_id=" + first + " ") == 2);
    }

    private void publish(String project, String description, String voice, String seconds, ArrayList<String> pictures) {
        AtomicReference<Object> done = new AtomicReference<>();
        // The work is done once the listener stores any answer into done; waitFor polls until
        // then.
        ConstructionManager.getInstance().publishConstructionStatus(pictures, project, "5", description, voice, seconds, listenerInto(done));
        waitFor("the publish", () -> done.get() != null);
    }

    private String upload(byte[] audio) throws Exception {
        // The clip is always written to the same cache file name, so each call overwrites the one
        // before.
        File file = new File(App.getContext().getCacheDir(), "clip.amr");
        Files.write(file.toPath(), audio);
        AtomicReference<Object> url = new AtomicReference<>();
        ProjectInfoManager.getInstance().uploadAudio(3, file, listenerInto(url));
        waitFor("the upload", () -> url.get() != null);
        String answer = String.valueOf(url.get());
        // The answer is the failure message, so a non-URL reply shows what came back.
        assertTrue(answer, answer.startsWith("http"));
        return answer;
    }

    private static PlayerEngine.PlayCallback callback(boolean[] playing) {
        return new PlayerEngine.PlayCallback() {
            @Override
            public void onPlay() {
                // Only onPlay sets the flag; the other callbacks do nothing.
                playing[0] = true;
            }

            @Override
            public void onCompletion() {
            }

            @Override
            public void onDownload() {
            }

            @Override
            public void onError() {
            }
        };
    }

    private static void allowPicking() {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.gallery";
        gallery.activityInfo.name = "Gallery";
        // Registering one resolver for ACTION_PICK makes that intent resolvable under Robolectric.
        shadowOf(App.getContext().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), gallery);
    }

    private static File photo(String name) throws Exception {
        File file = new File(App.getContext().getCacheDir(), name + ".png");
        // A 40×30 solid-colour bitmap, stored as PNG at quality 100, gives each photo a real image
        // file.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Through the photo chooser's album choice, as the gallery answers with the file. */
    private static void addPhoto(PublishProjectStatusActivity publish, File file) {
        ViewGroup pics = publish.findViewById(R.id.gvPics);
        int before = pics.getChildCount();
        // The last child is the add tile, so tapping it opens the chooser.
        pics.getChildAt(before - 1).performClick();
        waitFor("the photo chooser", () -> publish.findViewById(R.id.tvPhoto) != null);
        publish.findViewById(R.id.tvPhoto).performClick();
        // Taking the started intent consumes it, so the next addPhoto finds its own pick request.
        Intent pick = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The photo counts once the grid grows by one, after its upload.
        waitFor("the uploaded photo", () -> pics.getChildCount() == before + 1);
    }

    /**
     * Holds the record button for more than a second. The microphone is the device's: under
     * Robolectric the recorder writes nothing, so the test puts a clip where it records to.
     */
    private static String record(PublishProjectStatusActivity publish) throws Exception {
        TextView button = publish.findViewById(R.id.btnRecorder);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN goes out first, so the recorder is running while the clip is written.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("正在录音", button.getText().toString());
        // AudioRecorder's private filePath is read by reflection to find where this recording
        // goes.
        Field field = AudioRecorder.class.getDeclaredField("filePath");
        field.setAccessible(true);
        File clip = (File) field.get(AudioRecorder.getInstance());
        Files.write(clip.toPath(), new byte[]{35, 33, 65, 77, 82, 10});
        // Waiting 1300 ms makes the hold longer than a second.
        TestSupport.settle(1300);
        // The ACTION_UP keeps the down time t, so the two events form one gesture.
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor("the clip", () -> publish.findViewById(R.id.llShowVoice).getVisibility() == View.VISIBLE);
        // The latest dialog stays showing while the clip uploads; it closing means the upload
        // answered.
        waitFor("the clip's upload", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Once a clip is held, the button only tells the user to delete it before recording again.
        assertEquals("删除语音后可以重新添加", button.getText().toString());
        return clip.getAbsolutePath();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is a showing NiftyDialog, so a toast or another dialog
        // type cannot pass.
        assertTrue("the form's message", dialog instanceof NiftyDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString();
    }
}

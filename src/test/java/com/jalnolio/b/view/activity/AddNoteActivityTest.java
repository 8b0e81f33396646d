/*
 * Drives the note editor AddNoteActivity as opened from a day row of NoteActivity, under
 * Robolectric with native graphics so real bitmaps are made. setUp logs in the foreman, gives each
 * media file a one-second duration through ShadowMediaPlayer and registers a gallery app for
 * ACTION_PICK. Tests open the editor through openNew, add text, add photos through pickPhoto and
 * record voice with touch events on the record button. They leave by the back button or
 * onBackPressed, then check what NoteManager.getEvents holds and which day row shows the note. The
 * last test reads AudioRecorder's private recorder field by reflection to follow the
 * MediaRecorder's state.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.NoteManager;
import com.jalnolio.b.view.NoteItem;
import com.jalnolio.b.view.adapter.NotePhotoAdapter;
import com.jalnolio.b.view.fragment.note.NoteEvent;
import com.jalnolio.common.util.AudioRecorder;
import com.jalnolio.hive.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/** Adding a note from a day's "+": text, photos through the chooser, a voice clip; saving keeps it on that day. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddNoteActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.loginForeman();
        // MediaInfo takes a duration of 1000 ms and no preparation delay, so a clip can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        // Without a resolvable ACTION_PICK handler, the photo chooser's pick intent would have
        // nowhere to go.
        shadowOf(App.getContext().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), gallery);
    }

    @Test
    public void addsANoteWithTextPhotosAndVoiceOnThatDay() throws IOException {
        ActivityController<NoteActivity> notebook = Robolectric.buildActivity(NoteActivity.class).setup();
        AddNoteActivity add = openNew(notebook.get(), "明天");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Calendar months count from 0, hence the +1: a tomorrow in March shows as 3月, with no
        // zero padding.
        assertEquals(String.format("%s年%s月%s日", tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1,
                tomorrow.get(Calendar.DATE)), ((TextView) add.findViewById(R.id.tvTime)).getText().toString());
        ((TextView) add.findViewById(R.id.etDescription)).setText("贴砖验收");

        // Five tries, but pickPhoto does nothing once the add cell has gone, so the grid ends up
        // holding four photos.
        for (int i = 0; i < 5; i++) {
            pickPhoto(add, i);
        }
        GridView grid = add.findViewById(R.id.gvPics);
        assertEquals("four photos, no add cell", 4, grid.getAdapter().getCount());
        assertEquals("删除", ((TextView) grid.getChildAt(3).findViewById(R.id.tvText)).getText().toString());
        // The tvText of a photo cell removes that photo after the confirm dialog.
        grid.getChildAt(0).findViewById(R.id.tvText).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.handmark.pulltorefresh.library.R.id.btnDialogOk).performClick();
        // With three photos left, the last cell is the add cell again.
        waitFor("the photo removed", () -> "添加图片".equals(text(grid.getChildAt(3), R.id.tvText)));

        View recorder = add.findViewById(R.id.btnRecorder);
        // A DOWN held through 1.5 s of settled time and then an UP at the same point records a
        // clip and keeps it.
        recorder.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        TestSupport.settle(1500);
        recorder.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor("the clip", () -> add.findViewById(R.id.llShowVoice).getVisibility() == View.VISIBLE);
        String clip = ((TextView) add.findViewById(R.id.tvVoiceLen)).getText().toString();
        add.findViewById(R.id.llPlay).performClick();
        // While the clip plays, the play label is blank.
        waitFor("the clip playing", () -> text(add.findViewById(R.id.llPlay), R.id.tvPlayVoice).trim().isEmpty());

        // The back button saves the note and finishes the editor.
        add.findViewById(R.id.btnBack).performClick();
        assertTrue(add.isFinishing());
        // Pausing and resuming makes the notebook reload its events.
        notebook.pause().resume();
        ArrayList<NoteEvent> events = NoteManager.getEvents();
        assertEquals(1, events.size());
        assertEquals("贴砖验收", events.get(0).title);
        // Three pictures: the four added less the one deleted.
        assertEquals(3, events.get(0).pics.size());
        assertTrue(events.get(0).audioLength > 0);
        // The length label is the stored audioLength followed by a double quote, so a length of 1
        // reads 1".
        assertEquals(clip, events.get(0).audioLength + "\"");
        Calendar on = Calendar.getInstance();
        on.setTimeInMillis(events.get(0).createOn);
        // The note was created on tomorrow's date, the day whose row it was opened from.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), on.get(Calendar.DAY_OF_YEAR));
        waitFor("the note on tomorrow's row", () -> "贴砖验收".equals(text(dayRow(notebook.get(), "明天"), R.id.title)));

        AddNoteActivity byBack = openNew(notebook.get(), "今天");
        ((TextView) byBack.findViewById(R.id.etDescription)).setText("量房");
        // onBackPressed with text typed also saves the note.
        byBack.onBackPressed();
        assertTrue(byBack.isFinishing());
        TestSupport.settle(600);
        AddNoteActivity empty = openNew(notebook.get(), "今天");
        // An editor closed with nothing entered adds no event.
        empty.findViewById(R.id.btnBack).performClick();
        assertTrue(empty.isFinishing());
        notebook.pause().resume();
        waitFor("the note kept by back", () -> "量房".equals(text(dayRow(notebook.get(), "今天"), R.id.title)));
        // Two events: tomorrow's note and the one kept by back.
        assertEquals("the empty note is not kept", 2, NoteManager.getEvents().size());
    }

    @Test
    public void backFromThePhotoChooserSavesNothing() {
        ActivityController<NoteActivity> notebook = Robolectric.buildActivity(NoteActivity.class).setup();
        AddNoteActivity add = openNew(notebook.get(), "今天");
        ((TextView) add.findViewById(R.id.etDescription)).setText("量房");
        ((GridView) add.findViewById(R.id.gvPics)).getChildAt(0).findViewById(R.id.ivPic).performClick();
        TestSupport.settle(100);
        // Back while the chooser is open closes only the chooser: the editor stays and nothing is
        // saved yet.
        add.onBackPressed();
        TestSupport.settle(100);
        assertFalse(add.isFinishing());
        assertEquals(null, add.findViewById(com.handmark.pulltorefresh.library.R.id.tvPhoto));
        assertEquals(0, NoteManager.getEvents().size());
        // The back button then saves the note with the typed text.
        add.findViewById(R.id.btnBack).performClick();
        assertEquals(1, NoteManager.getEvents().size());
    }

    /** The one-argument showActivity puts no day and no note: the screen takes a new note for today. */
    @Test
    public void openedWithoutADayItTakesANewNoteForToday() {
        Activity notebook = Robolectric.buildActivity(NoteActivity.class).setup().get();
        AddNoteActivity.showActivity(notebook);
        AddNoteActivity add = (AddNoteActivity) TestSupport.follow(notebook);
        Calendar today = Calendar.getInstance();
        assertEquals(String.format("%s年%s月%s日", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DATE)), ((TextView) add.findViewById(R.id.tvTime)).getText().toString());
        ((TextView) add.findViewById(R.id.etDescription)).setText("量房");
        add.findViewById(R.id.btnBack).performClick();
        assertEquals(1, NoteManager.getEvents().size());
        Calendar on = Calendar.getInstance();
        on.setTimeInMillis(NoteManager.getEvents().get(0).createOn);
        assertEquals(today.get(Calendar.DAY_OF_YEAR), on.get(Calendar.DAY_OF_YEAR));
    }

    /** A recording called off by sliding up lets the microphone go. */
    @Test
    public void aCancelledRecordingReleasesTheRecorder() throws Exception {
        ActivityController<NoteActivity> notebook = Robolectric.buildActivity(NoteActivity.class).setup();
        AddNoteActivity add = openNew(notebook.get(), "今天");
        View button = add.findViewById(R.id.btnRecorder);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The recorder is a private field of the AudioRecorder singleton, read by reflection to
        // watch its shadow state.
        Field field = AudioRecorder.class.getDeclaredField("recorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(AudioRecorder.getInstance());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The UP comes 800 ms later at y -400, above the button, which counts as sliding up to
        // cancel.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 10, -400, 0));
        waitFor("the recorder released", () -> shadowOf(recorder).getState() == ShadowMediaRecorder.STATE_RELEASED);
    }

    private static String text(View view, int id) {
        // Returns null for a missing view or a view that is not a TextView, so polling checks see
        // null instead of throwing.
        View t = view == null ? null : view.findViewById(id);
        return t instanceof TextView ? ((TextView) t).getText().toString() : null;
    }

    /**
     * Only the children currently laid out in lvNote are searched; it returns null when the
     * labelled row is not among them.
     */
    private static NoteItem dayRow(Activity notebook, String label) {
        ListView list = notebook.findViewById(R.id.lvNote);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof NoteItem && label.equals(text(row, R.id.iv_mark))) {
                return (NoteItem) row;
            }
        }
        return null;
    }

    private static AddNoteActivity openNew(Activity notebook, String label) {
        // Taps bt_today, then waits for the labelled row before using its new-note button.
        notebook.findViewById(R.id.bt_today).performClick();
        waitFor("the row of " + label, () -> dayRow(notebook, label) != null);
        dayRow(notebook, label).findViewById(R.id.button_new).performClick();
        return (AddNoteActivity) TestSupport.follow(notebook);
    }

    /** Picks a new picture through the photo chooser when the add cell is shown. */
    private static void pickPhoto(AddNoteActivity add, int n) throws IOException {
        GridView grid = add.findViewById(R.id.gvPics);
        // The adapter's live list, so the wait below sees the photo arrive; its size is taken
        // before the pick starts.
        ArrayList<String> cells = ((NotePhotoAdapter) grid.getAdapter()).getList();
        int count = cells.size();
        View last = grid.getChildAt(grid.getAdapter().getCount() - 1);
        // Once the grid is full, the last cell holds a photo rather than the add cell, and nothing
        // is picked.
        if (!"添加图片".equals(text(last, R.id.tvText))) {
            return;
        }
        last.findViewById(R.id.ivPic).performClick();
        TestSupport.settle(100);
        // The chooser's photo button comes from the pulltorefresh library's R.
        add.findViewById(com.handmark.pulltorefresh.library.R.id.tvPhoto).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(App.getContext().getCacheDir(), "gallery" + n + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // The red part grows by 40 for each n, so each picked file holds a different picture.
        bitmap.eraseColor(Color.rgb(40 * n, 120, 200));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The pick result is delivered by hand with the file's Uri as data.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor("photo " + n, () -> cells.size() > count);
        // Lets the grid lay out its new cells before the next pick reads them.
        TestSupport.settle(100);
    }
}

/*
 * Covers the note viewer. The first test inserts a note with a photo file and a voice file, opens
 * it by tapping today's row in the notebook, and checks its date, photo, voice length and
 * playback. It then edits the text through the form and deletes the note through the confirm
 * dialog, checking NoteManager's event count at each step. The second test builds the viewer
 * straight from intent extras and leaves it while the player is still preparing. setUp logs in a
 * foreman and gives ShadowMediaPlayer a default media info, which the second test replaces.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.text;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.NoteManager;
import com.jalnolio.b.view.NoteItem;
import com.jalnolio.b.view.fragment.note.NoteDay;
import com.jalnolio.b.view.fragment.note.NoteEvent;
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

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;

/** A note opened from the notebook: its text, photo and voice; edit opens the form with it; delete asks first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewNoteActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.loginForeman();
        // Every voice source reports a 1000 ms duration and no preparation delay, so playback
        // starts at once and ends within a short wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void viewsEditsAndDeletesANote() throws IOException {
        File photo = new File(App.getContext().getCacheDir(), "site.jpg");
        File voice = new File(App.getContext().getCacheDir(), "site.amr");
        // The files only need to exist; their few bytes are arbitrary because playback info comes
        // from the media info provider set in setUp.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Files.write(voice.toPath(), new byte[]{4, 5, 6});
        NoteEvent note = new NoteEvent();
        note.title = "水电验收";
        note.pics.add(photo.getAbsolutePath());
        note.audioPath = voice.getAbsolutePath();
        note.audioLength = 3;
        // Stored with the current time so the note lands on today's row, which openToday looks
        // for.
        NoteManager.insert(note, System.currentTimeMillis());
        ActivityController<NoteActivity> notebook = Robolectric.buildActivity(NoteActivity.class).setup();

        ViewNoteActivity view = openToday(notebook.get(), "水电验收");
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the plus one: March is 2 in Calendar and shows as
        // 3.
        assertEquals(String.format("%s年%s月%s日", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE)),
                text(view, R.id.tv_data));
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.ll_images)).getChildCount());
        assertEquals(View.VISIBLE, view.findViewById(R.id.llShowVoice).getVisibility());
        // audioLength 3 shows as the number followed by a double quote mark.
        assertEquals("3\"", text(view, R.id.tvVoiceLen));
        view.findViewById(R.id.llPlay).performClick();
        // The label goes blank while playing; with the 1000 ms duration it returns to its idle
        // text soon after.
        waitFor("the voice playing", () -> text(view, R.id.tvPlayVoice).trim().isEmpty());
        waitFor("the voice played", () -> "播放".equals(text(view, R.id.tvPlayVoice)));

        view.findViewById(R.id.ll_edit).performClick();
        // Edit finishes the viewer, and follow then takes the form it started.
        assertTrue(view.isFinishing());
        AddNoteActivity edit = (AddNoteActivity) follow(view);
        assertEquals("水电验收", text(edit, R.id.etDescription));
        // Two grid cells: the one photo plus the cell for adding more.
        assertEquals("the photo and the add cell", 2, ((GridView) edit.findViewById(R.id.gvPics)).getAdapter().getCount());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.llShowVoice).getVisibility());
        ((TextView) edit.findViewById(R.id.etDescription)).setText("水电验收通过");
        // Back from the form keeps the changed text; pausing and resuming the notebook makes it
        // show the note again, and a count of one means the edit replaced the note rather than
        // adding a second.
        edit.findViewById(R.id.btnBack).performClick();
        notebook.pause().resume();
        assertEquals(1, NoteManager.getEvents().size());

        ViewNoteActivity again = openToday(notebook.get(), "水电验收通过");
        again.findViewById(R.id.ll_delete).performClick();
        assertEquals("确定要删除吗？", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(com.handmark.pulltorefresh.library.R.id.tvDialogMessage)).getText().toString());
        // Opening the dialog deletes nothing; only its OK button removes the event.
        assertEquals("nothing deleted before the answer", 1, NoteManager.getEvents().size());
        ShadowDialog.getLatestDialog().findViewById(com.handmark.pulltorefresh.library.R.id.btnDialogOk).performClick();
        assertTrue(again.isFinishing());
        assertEquals(0, NoteManager.getEvents().size());
    }

    /** A voice left while it is still getting ready does not start playing afterwards. */
    @Test
    public void aVoiceLeftWhileGettingReadyStaysSilent() throws IOException {
        // A 60000 ms duration with a 500 ms preparation delay keeps the player preparing when the
        // screen is paused right after the tap.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 500));
        File voice = new File(App.getContext().getCacheDir(), "pipe.amr");
        Files.write(voice.toPath(), new byte[]{4, 5, 6});
        NoteEvent note = new NoteEvent();
        note.title = "管道试压";
        note.audioPath = voice.getAbsolutePath();
        note.audioLength = 3;
        Calendar today = Calendar.getInstance();
        // Built without the notebook or a stored note, from a NoteDay given a one-based month and
        // the event itself.
        ActivityController<ViewNoteActivity> view = Robolectric.buildActivity(ViewNoteActivity.class, new Intent()
                .putExtra("day", new NoteDay(0, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE)))
                .putExtra("event", note)).setup();

        view.get().findViewById(R.id.llPlay).performClick();
        // Pause and stop come before the 500 ms preparation ends.
        view.pause().stop();
        // 1500 ms outlasts the preparation delay, so playback would have begun by now if preparing
        // still led to it after the stop.
        TestSupport.settle(1500);
        // The label keeps its idle text, so playback never began.
        assertEquals("播放", text(view.get(), R.id.tvPlayVoice));
    }

    /** Taps the note with this text on today's row. */
    private static ViewNoteActivity openToday(Activity notebook, String title) {
        notebook.findViewById(R.id.bt_today).performClick();
        // A one-element array lets the lambda pass the found view out, since a lambda can only
        // capture effectively final locals.
        View[] event = new View[1];
        waitFor("the note " + title, () -> {
            ListView list = notebook.findViewById(R.id.lvNote);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView mark = row.findViewById(R.id.iv_mark);
                // Only NoteItem rows marked with today's label are checked; any other child of the
                // list is skipped.
                if (row instanceof NoteItem && "今天".equals(mark.getText().toString())) {
                    ViewGroup events = row.findViewById(R.id.layout_note_events);
                    TextView first = events.getChildCount() > 0 ? events.getChildAt(0).findViewById(R.id.title) : null;
                    // Only the first event of today's row is compared, and each visit to that row
                    // overwrites the slot, with null when the first title differs.
                    event[0] = first != null && title.equals(first.getText().toString()) ? events.getChildAt(0) : null;
                }
            }
            return event[0] != null;
        });
        // Tapping the event starts the viewer, and follow returns the activity that tap started.
        event[0].performClick();
        return (ViewNoteActivity) follow(notebook);
    }
}

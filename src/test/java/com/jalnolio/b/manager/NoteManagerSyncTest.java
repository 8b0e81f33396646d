/*
 * Checks that notes saved by NoteManager are held while off Wi-Fi and sent once a connectivity
 * broadcast reports Wi-Fi. Each note's files go up as items before the note that names their ids.
 * The test switches the network through the ConnectivityManager shadow and reads back what was
 * sent from the server log, filtered by this account's ucode. It reads the ids the app kept from
 * its own note and res tables.
 */
package com.jalnolio.b.manager;

import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalnolio.b.TestSupport;
import com.jalnolio.b.persistence.BDatabase;
import com.jalnolio.b.view.fragment.note.NoteEvent;
import com.jalnolio.hive.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** On Wi-Fi the notes that changed reach the stand-in: resources first, then the note. */
@RunWith(RobolectricTestRunner.class)
public class NoteManagerSyncTest {

    /**
     * Filters the shared server log down to this test's account.
     */
    private String ucode;

    @Before
    public void setUp() {
        TestSupport.reset();
        // A fresh account for each test keeps earlier runs' notes out of the log filter.
        TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        ucode = AccountManager.getInstance().getUCode();
    }

    @Test
    public void sendsWhatChangedOnWiFi() throws IOException {
        NoteEvent site = note("水电验收", 2, true);
        NoteManager.insert(site, System.currentTimeMillis());
        // The second note is dated a day later and has no files, so it adds only one request.
        NoteManager.insert(note("买瓷砖", 0, false), System.currentTimeMillis() + 86400000L);
        TestSupport.settle(500);
        // Relies on the starting network not being Wi-Fi.
        assertTrue("nothing sent off Wi-Fi", requests().isEmpty());

        wifi(true);
        // Five requests are expected: the first note's voice and two pictures, then its addnote,
        // then the second note's addnote.
        waitFor("both notes sent", () -> pending() == 0 && requests().size() == 5);
        List<String> sent = requests();
        assertTrue(sent.get(0), sent.get(0).startsWith("app.worker.addnitem") && sent.get(0).contains("item_type=1"));
        assertTrue(sent.get(1), sent.get(1).startsWith("app.worker.addnitem") && sent.get(1).contains("item_type=2"));
        assertTrue(sent.get(2), sent.get(2).startsWith("app.worker.addnitem") && sent.get(2).contains("item_type=2"));
        // The trailing space pins each whole value, since the log separates fields by spaces, so a
        // longer id or list would not match.
        assertTrue(sent.get(3), sent.get(3).startsWith("app.worker.addnote") && sent.get(3).contains("note_text=" + encoded("水电验收") + " ")
                && sent.get(3).contains("voice_id=" + uploaded(site.audioPath) + " ")
                && sent.get(3).contains("note_items=" + uploaded(site.pics.get(0)) + "," + uploaded(site.pics.get(1)) + " "));
        assertTrue(sent.get(4), sent.get(4).startsWith("app.worker.addnote") && sent.get(4).contains("note_text=" + encoded("买瓷砖") + " "));
        // Read before the edit, while each title matches only its own row.
        String siteId = remoteId("水电验收"), tileId = remoteId("买瓷砖");

        // The edit and delete happen off Wi-Fi, so they queue as pending rows.
        wifi(false);
        // The test expects the first note at index 0 and the second at index 1.
        ArrayList<NoteEvent> events = NoteManager.getEvents();
        events.get(0).title = "水电验收通过";
        NoteManager.update(events.get(0));
        NoteManager.delete(events.get(1).localID);
        TestSupport.settle(500);
        wifi(true);
        // Seven is the five earlier requests plus one setnote and one delnote.
        waitFor("the edit and the delete sent", () -> pending() == 0 && requests().size() == 7);
        sent = requests();
        assertTrue(sent.get(5), sent.get(5).startsWith("app.worker.setnote") && sent.get(5).contains("note_id=" + siteId + " ")
                && sent.get(5).contains("note_text=" + encoded("水电验收通过") + " ") && sent.get(5).contains("-> 1"));
        assertTrue(sent.get(6), sent.get(6).startsWith("app.worker.delnote") && sent.get(6).contains("note_id=" + tileId + " ") && sent.get(6).contains("-> 1"));
        // The deleted note is gone locally too once its delete has been sent.
        assertEquals(1, NoteManager.getEvents().size());
    }

    @Test
    public void anEditKeepsTheVoiceOfANoteWithoutPictures() throws IOException {
        wifi(true);
        NoteEvent clip = note("复尺", 0, true);
        NoteManager.insert(clip, System.currentTimeMillis());
        // Two requests are expected: the voice upload and the addnote.
        waitFor("the note sent", () -> pending() == 0 && requests().size() == 2);
        // Gives the answers time to be stored as remote ids before the edit reads them.
        TestSupport.settle(300);
        NoteEvent saved = NoteManager.getEvents().get(0);
        saved.title = "复尺完成";
        NoteManager.update(saved);
        waitFor("the edit sent", () -> pending() == 0 && requests().size() == 3);
        String edit = requests().get(2);
        // The voice id of the upload must survive an edit that has no pictures to send.
        assertTrue(edit, edit.startsWith("app.worker.setnote") && edit.contains("voice_id=" + uploaded(clip.audioPath) + " "));
    }

    /** The fault: the id the add brought back was dropped, and the edited note went out as a second note. */
    @Test
    public void anEditWhileTheAddIsOnItsWayChangesThatNote() throws IOException {
        wifi(true);
        NoteEvent tiles = note("贴砖", 2, false);
        // A big second picture keeps the add on its way while the user edits.
        Files.write(Paths.get(tiles.pics.get(1)), new byte[16 << 20]);
        NoteManager.insert(tiles, System.currentTimeMillis());
        // The first picture has been logged while the 16 MiB second one is still uploading.
        waitFor("the first picture sent", () -> requests().size() == 1);
        NoteEvent saved = NoteManager.getEvents().get(0);
        saved.title = "贴砖完成";
        NoteManager.update(saved);
        String edited = "note_text=" + encoded("贴砖完成") + " ";
        // The long limit leaves room for the large upload to finish.
        waitFor("the edit sent", () -> pending() == 0 && requests().get(requests().size() - 1).contains(edited), 60000);
        // Exactly one addnote means the edit changed the note the add created rather than adding
        // another.
        assertEquals(1, requests().stream().filter(r -> r.startsWith("app.worker.addnote")).count());
    }

    /**
     * Files go in the cache folder, named by title and index. The first byte differs per index, so
     * two pictures of a note have different content.
     */
    private static NoteEvent note(String title, int pictures, boolean voice) throws IOException {
        NoteEvent note = new NoteEvent();
        note.title = title;
        File folder = App.getContext().getCacheDir();
        for (int i = 0; i < pictures; i++) {
            File pic = new File(folder, title + i + ".np");
            Files.write(pic.toPath(), new byte[]{(byte) i, 1, 2});
            note.pics.add(pic.getAbsolutePath());
        }
        if (voice) {
            File clip = new File(folder, title + ".amr");
            Files.write(clip.toPath(), new byte[]{3, 4, 5});
            note.audioPath = clip.getAbsolutePath();
            note.audioLength = 2;
        }
        return note;
    }

    /** Switches the active network to Wi-Fi or mobile and tells the app, as Android does. */
    private static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This only changes what ConnectivityManager reports; the broadcast below is what makes
        // the app check again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        App.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Gives the app's receiver time to react before the test goes on.
        TestSupport.settle(100);
    }

    /** Rows still waiting to be sent. */
    private static int pending() {
        // Any row with a positive action counts as still to send.
        try (Cursor c = BDatabase.get().getReadableDatabase().query("note", null, "action>0", null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Returns the remote id of the first note row whose json holds the title as a substring.
     */
    private static String remoteId(String title) {
        try (Cursor c = BDatabase.get().getReadableDatabase().query("note", new String[]{"remote_id"}, "json LIKE ?",
                new String[]{"%" + title + "%"}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Form-encodes the text, which is how note_text appears in the log.
     */
    private static String encoded(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    /** This account's note requests in the stand-in's log, without the time. */
    private List<String> requests() {
        List<String> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("stub.log")), StandardCharsets.UTF_8)) {
                // The first token of a line is its time, dropped below. The space after the ucode
                // stops one ucode matching the start of a longer one.
                if (line.matches("\\S+ app\\.worker\\.(addnitem|addnote|setnote|delnote) .*") && line.contains("ucode=" + ucode + " ")) {
                    out.add(line.substring(line.indexOf(' ') + 1));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out;
    }

    /** The id the stand-in gave an uploaded file, as the app keeps it. */
    private static String uploaded(String path) {
        try (Cursor c = BDatabase.get().getReadableDatabase().query("res", new String[]{"remote_id"}, "path=?",
                new String[]{path}, null, null, null)) {
            // Gives none for a path with no row, so a missing upload fails the assertion that
            // checks for it instead of throwing.
            return c.moveToFirst() ? c.getString(0) : "none";
        }
    }
}

/*
 * Checks the local note store round trip: after logging in as the foreman, a note given to
 * NoteManager.insert comes back from getEvents as the single event, with the same title and with
 * the timestamp passed to insert as its createOn.
 */
package com.jalnolio.b.manager;

import static org.junit.Assert.assertEquals;

import com.jalnolio.b.TestSupport;
import com.jalnolio.b.view.fragment.note.NoteEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Notes kept in the local store are read back for the account that wrote them. */
@RunWith(RobolectricTestRunner.class)
public class NoteManagerTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void keepsANoteAndReadsItBack() {
        TestSupport.loginForeman();
        NoteEvent note = new NoteEvent();
        note.title = "水电验收";
        // The timestamp goes in as its own argument and must come back unchanged as createOn.
        NoteManager.insert(note, 1700000000000L);

        ArrayList<NoteEvent> events = NoteManager.getEvents();
        assertEquals(1, events.size());
        assertEquals("水电验收", events.get(0).title);
        assertEquals(1700000000000L, events.get(0).createOn);
    }
}

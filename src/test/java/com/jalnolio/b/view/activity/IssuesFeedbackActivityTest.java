/*
 * Checks the feedback chat. A fresh screen shows only the prompt, a sent message gets a reply, and
 * reopening the screen shows the prompt, the message and the reply in that order. texts reads the
 * chat list's items and drops time rows, so every count refers to messages only.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IssuesFeedbackActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static IssuesFeedbackActivity open() {
        return TestSupport.start(IssuesFeedbackActivity.class, new Intent(RuntimeEnvironment.getApplication(), IssuesFeedbackActivity.class));
    }

    /** The texts of the list's messages, without the time rows. */
    private static List<String> texts(IssuesFeedbackActivity activity) {
        // Every item is cast to Message, so the chat list must hold only Message items and no
        // header views.
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lvChat)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Message m = (Message) adapter.getItem(i);
            // Time rows depend on when the test runs, so skipping them keeps the expected lists
            // fixed.
            if (m.face != Message.Face.SHOWTIME) {
                texts.add(m.content);
            }
        }
        return texts;
    }

    @Test
    public void aMessageGetsTheReplyAndBothStayInTheHistory() {
        IssuesFeedbackActivity activity = open();
        String prompt = activity.getString(R.string.feedback_and_suggestion_prompt_msg);
        assertEquals(Arrays.asList(prompt), texts(activity));

        ((EditText) activity.findViewById(R.id.etMessage)).setText("报价单打不开");
        activity.findViewById(R.id.btn_send_msg).performClick();
        // The three texts are the prompt, the sent message and the reply.
        waitFor("the reply", () -> texts(activity).size() == 3);
        String reply = texts(activity).get(2);
        // Passing the reply as the message shows its actual text if the check fails.
        assertTrue(reply, reply.startsWith("感谢您的反馈"));
        // Finishing before the second open shows that the history outlives this activity and its
        // views.
        activity.finish();

        assertEquals(Arrays.asList(prompt, "报价单打不开", reply), texts(open()));
    }
}

/*
 * Registers a fresh mobile with the SMS code read from the server log, logs out and logs in again.
 * It checks that the same account id comes back and becomes the chat id.
 */
package com.jalnolio.b.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalnolio.b.TestSupport;
import com.jalnolio.b.model.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stand-in server through the app's managers: a registered foreman logs in again. */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void registersWithTheCodeFromTheLogAndLogsIn() {
        String mobile = TestSupport.newMobile();
        Account registered = TestSupport.register(mobile, "abc123");
        // A non-empty ucode shows the registration answer was parsed into the account.
        assertFalse(registered.ucode.isEmpty());
        // Logging out first makes the second login start from no account.
        AccountManager.getInstance().logout();

        Account again = TestSupport.login(mobile, "abc123");
        assertEquals(registered.id, again.id);
        assertEquals(again.id, AccountManager.getInstance().getChatID());
    }
}

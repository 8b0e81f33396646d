package com.jalnolio.common.im;

import static com.jalnolio.b.TestSupport.waitFor;

import com.jalnolio.b.TestSupport;
import com.jalnolio.b.model.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The chat's start. Alone in its class (its own JVM), so no retry thread of an earlier test
 * connects for it: the engine's own retry comes 5 s after the start at the soonest.
 */
@RunWith(RobolectricTestRunner.class)
public class IMEngineTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void connectsAtOnceWhenTheNetworkIsUp() {
        // A fresh mobile number gives an account with its own ucode, which the log line below must
        // match.
        Account account = TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        // The stub server's log must show this ucode's cshost request within 4000 ms, before the
        // engine's 5 s retry. A log not yet readable counts as not yet.
        waitFor("the chat server's address", () -> {
            try {
                return Files.readAllLines(Paths.get(System.getProperty("stub.log")), StandardCharsets.UTF_8).stream()
                        .anyMatch(line -> line.endsWith(" app.worker.cshost ucode=" + account.ucode + " -> 1 "));
            } catch (IOException e) {
                return false;
            }
        }, 4000);
    }
}

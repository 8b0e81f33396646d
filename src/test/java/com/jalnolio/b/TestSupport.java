package com.jalnolio.b;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model.Account;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.TaskUtil;
import com.jalnolio.common.im.IMEngine;
import com.jalnolio.common.im.WebSocketClient;
import com.jalnolio.hive.util.App;
import com.sunny.threadpool.SThreadPool;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** What the tests share: waiting for answers, the stand-in's log, fresh accounts, a clean state. */
public final class TestSupport {

    public static final String FOREMAN_MOBILE = "13900000001";
    public static final String PASSWORD = "123456";
    private static final AtomicInteger counter = new AtomicInteger();

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, failing after the time limit. */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        // The limit is in wall-clock time, not looper time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper's clock moves with the real one, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the clock, so one that holds on the last round still
            // passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // A real sleep gives the app's background threads and the network time to run.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Fifteen seconds by default.
        waitFor(what, condition, 15000);
    }

    /** Waits until each request that the app has set going has come back and its answer is handled. */
    public static void waitForReplies() {
        try {
            // Reads TaskUtil's static threadPool and SThreadPool's executor by name; renaming
            // either field makes this throw.
            Field pool = TaskUtil.class.getDeclaredField("threadPool");
            pool.setAccessible(true);
            Field executor = SThreadPool.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ThreadPoolExecutor requests = (ThreadPoolExecutor) executor.get(pool.get(null));
            // All three must hold at once: no task running, none queued, and the main looper idle,
            // so answers posted back to it are handled too.
            waitFor("the app's requests to come back", () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the main looper and the network settle for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Only the clock makes this true, and the limit is five seconds longer, so settle always
        // waits the full time and never times out.
        waitFor("nothing", () -> System.currentTimeMillis() > end, millis + 5000);
    }

    /** The last code the stand-in sent by SMS to this mobile, read from its log. */
    public static String smsCode(String mobile) {
        // An array so the lambda can set it.
        String[] code = new String[1];
        waitFor("an SMS to " + mobile, () -> {
            try {
                List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stub.log")), StandardCharsets.UTF_8);
                for (String line : lines) {
                    // Log lines read "SMS <mobile> <code>"; the loop does not stop at a match, so
                    // the last code sent wins.
                    String[] parts = line.trim().split(" ");
                    if (parts.length == 3 && parts[0].equals("SMS") && parts[1].equals(mobile)) {
                        code[0] = parts[2];
                    }
                }
            } catch (IOException e) {
                // A log not yet there counts as no SMS yet.
                return false;
            }
            return code[0] != null;
        });
        return code[0];
    }

    /** A mobile number that no earlier test or run has used. */
    public static String newMobile() {
        // Only the last six digits of the time count, e.g. a time ending in 345678 with counter 7
        // gives 34567807 and 18634567807; the numbers repeat every million milliseconds, and the
        // counter keeps calls in one millisecond apart.
        long n = (System.currentTimeMillis() * 100 + counter.incrementAndGet()) % 100000000L;
        // %08d keeps leading zeros, so the mobile always has 11 digits.
        return "186" + String.format("%08d", n);
    }

    /** Registers a new foreman through the app's managers, as RegisterActivity does, and returns him logged in. */
    public static Account register(String mobile, String password) {
        // T is named because the result is dropped and nothing else fixes the listener's type.
        TestSupport.<String>call("the register code", l -> UniverseManager.getInstance().sendRegisterVerification(mobile, l));
        String code = smsCode(mobile);
        // The password goes through CC.encodePassword as the app sends it.
        return call("the registration", l -> UniverseManager.getInstance().register(mobile, CC.encodePassword(password), code, l));
    }

    /** Logs in through AccountManager as LoginActivity does. */
    public static Account login(String mobile, String password) {
        Account account = call("the login", l -> AccountManager.getInstance().login(mobile, CC.encodePassword(password), l));
        // Also keeps the mobile as the account name.
        AccountManager.getInstance().saveAccountName(mobile);
        return account;
    }

    public static Account loginForeman() {
        return login(FOREMAN_MOBILE, PASSWORD);
    }

    /** Makes a manager's call and waits for its answer, failing on an error. */
    private static <T> T call(String what, Consumer<SimpleListener<T>> request) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        request.accept(new SimpleListener<T>() {
            @Override
            public void onFinish(T t) {
                result.set(t);
            }

            @Override
            public void onError(String message) {
                // A null message still counts as an answer, so the wait ends and the assert below
                // fails with "error".
                error.set(message == null ? "error" : message);
            }
        });
        // The listener may be called on another thread; the atomics let this thread see its
        // values. A finish with null never ends the wait and fails as a time-out.
        waitFor(what, () -> result.get() != null || error.get() != null);
        assertTrue(what + ": " + error.get(), error.get() == null);
        return result.get();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs what the activity posted while it was being created.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The activity the given one started last, built and shown. */
    public static Activity follow(Activity from) {
        // Takes the most recent start and removes it, so a second call gives the one before.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started from " + from.getClass().getSimpleName(), next != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return start(type, next);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers a foreman with a new mobile and this password, and logs him in. */
    public static Account newForeman(String password) {
        String mobile = newMobile();
        // The login after registering also saves the mobile as the account name, which register
        // does not.
        register(mobile, password);
        return login(mobile, password);
    }

    /** The whole log of the stand-in. */
    public static String serverLog() {
        try {
            return new String(Files.readAllBytes(Paths.get(System.getProperty("stub.log"))), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** How many requests of the stand-in's log hold all these texts. */
    public static int logged(String... parts) {
        try {
            // One log line per request.
            return (int) Files.readAllLines(Paths.get(System.getProperty("stub.log")), StandardCharsets.UTF_8).stream()
                    .filter(line -> Arrays.stream(parts).allMatch(line::contains)).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A listener that puts the answer, or "error: " and the message, into the reference. */
    public static <T> SimpleListener<T> listenerInto(AtomicReference<Object> into) {
        return new SimpleListener<T>() {
            @Override
            public void onFinish(T t) {
                into.set(t);
            }

            @Override
            public void onError(String message) {
                // An error becomes a String starting "error: ", so a test tells it from an answer
                // by type or prefix; a null message gives "error: null".
                into.set("error: " + message);
            }
        };
    }

    /** A listener that counts the answers and fails on an error. */
    public static SimpleListener<Object> countingListener(AtomicInteger done) {
        return new SimpleListener<Object>() {
            @Override
            public void onFinish(Object o) {
                done.incrementAndGet();
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        };
    }

    /** Drags a pull-to-refresh list down from its top, or up from its end, as a finger does. */
    public static void pull(PullToRefreshListView view, boolean down) {
        ListView list = view.getRefreshableView();
        // Brings the top or the end into view first, so the drag starts there.
        list.setSelection(down ? 0 : list.getCount() - 1);
        settle(100);
        // The selection skips the loading header; the finger scrolls past it.
        if (down) list.scrollListBy(-list.getHeight());
        settle(100);
        long now = SystemClock.uptimeMillis();
        // 300 pixels in five moves 20 ms apart, e.g. a pull down moves to 110, 170, 230, 290 and
        // 350; up runs the other way.
        float from = down ? 50 : 350, to = down ? 350 : 50;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 5, 0));
        }
        // Lifts 20 ms after the last move.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 100, to, 0));
    }

    /** Shows a list's end, then drags up a little from its last row, slow enough to stop there. */
    public static void stopOnTheLastRow(ListView list) {
        list.setSelection(list.getCount() - 1);
        // The rows must be laid out before the last child is taken as the last row.
        waitFor("the end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
        View row = list.getChildAt(list.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = (row.getTop() + row.getBottom()) / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // 20 pixels every 100 ms, 100 in all, lifting 500 ms after the last move.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 100, 0));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Ends the chat as a logout does, then waits for what the engine leaves running to end, as the
     * end of its process would: its retry thread, a connect under way and its connections, whose
     * last answers and close would otherwise reach the chat state that the next engine shares.
     */
    private static void endChat() {
        try {
            // The engine is read before end so its socket and threads can still be found after the
            // logout.
            Field instance = IMEngine.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Object engine = instance.get(null);
            List<org.java_websocket.client.WebSocketClient> sockets = new ArrayList<>();
            if (engine != null) {
                // The logout lets go of its connection's socket.
                sockets.add(socket(engine));
            }
            try {
                // end's exceptions are dropped, so a reset with no chat running goes on.
                IMEngine.end();
            } catch (RuntimeException ignored) {
            }
            // No engine means nothing was left running.
            if (engine == null) {
                return;
            }
            // Logged out now, a retry thread that wakes ends without connecting.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Found by class name, with no reference to the nested class.
                if (thread.getClass().getName().equals(IMEngine.class.getName() + "$RetryThread")) {
                    Field stop = thread.getClass().getDeclaredField("stop");
                    stop.setAccessible(true);
                    // The flag and the interrupt wake it from a sleep; it gets ten seconds to end,
                    // then the assert fails.
                    stop.setBoolean(thread, true);
                    thread.interrupt();
                    thread.join(10000);
                    assertTrue("the chat's retry thread ended", !thread.isAlive());
                }
            }
            // Looks through every thread's stack for a frame in IMEngine.connect and waits until
            // none is left.
            waitFor("the chat's connect to end", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .noneMatch(frame -> frame.getClassName().equals(IMEngine.class.getName()) && frame.getMethodName().equals("connect")));
            // Read again after the connect, which can have set up a socket after the logout.
            sockets.add(socket(engine));
            // The library's private reading thread, one per socket.
            Field reader = org.java_websocket.client.WebSocketClient.class.getDeclaredField("connectReadThread");
            reader.setAccessible(true);
            for (org.java_websocket.client.WebSocketClient socket : sockets) {
                if (socket == null) {
                    continue;
                }
                Thread thread = (Thread) reader.get(socket);
                // A socket still opening takes no close: it is asked again until its thread has ended.
                waitFor("the chat's connection to close", () -> {
                    socket.close();
                    return !thread.isAlive();
                });
            }
            // What a new process starts with.
            Field connected = IMEngine.class.getDeclaredField("isConnect");
            connected.setAccessible(true);
            ((AtomicBoolean) connected.get(null)).set(false);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The socket under the engine's chat connection, or null. */
    private static org.java_websocket.client.WebSocketClient socket(Object engine) throws ReflectiveOperationException {
        // WebSocketClient here is the app's class; the library's class of the same name is written
        // out in full.
        Field client = IMEngine.class.getDeclaredField("mClient");
        client.setAccessible(true);
        Object connection = client.get(engine);
        if (connection == null) {
            return null;
        }
        Field socket = WebSocketClient.class.getDeclaredField("socket");
        socket.setAccessible(true);
        return (org.java_websocket.client.WebSocketClient) socket.get(connection);
    }

    /**
     * Forgets what the app's singletons hold from an earlier test of this JVM, whose application
     * and databases are gone: the chat stops and each manager starts afresh on the new context.
     */
    public static void reset() {
        // The chat ends first, while the old engine is still in its static field; clearing the
        // fields first would lose it.
        endChat();
        // Each singleton to forget must be named here; a name that is no longer a class fails the
        // test.
        String[] classes = {"com.jalnolio.b.manager.AccountManager", "com.jalnolio.b.manager.SystemInfoManager",
                "com.jalnolio.b.manager.ConstructionManager", "com.jalnolio.b.manager.CacheManager",
                "com.jalnolio.b.manager.ProjectInfoManager", "com.jalnolio.b.manager.NoteManager",
                "com.jalnolio.b.manager.db.DBAccessHelper", "com.jalnolio.b.manager.UniverseManager",
                "com.jalnolio.b.persistence.BDatabase", "com.jalnolio.b.quote.manager.QuoteManager",
                "com.jalnolio.common.im.IMDatabase", "com.jalnolio.common.im.IMEngine",
                "com.jalnolio.common.im.MessageManager", "com.jalnolio.common.util.PlayerEngine",
                "com.jalnolio.common.util.AudioRecorder"};
        for (String name : classes) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    int m = field.getModifiers();
                    // Only static, non-final fields of the class's own type, the singleton
                    // instances, are cleared; other statics keep their values.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            Field sp = UniverseManager.class.getDeclaredField("sp");
            sp.setAccessible(true);
            // sp is not of UniverseManager's type, so the loop leaves it; it is pointed at the new
            // application's default preferences.
            sp.set(null, PreferenceManager.getDefaultSharedPreferences(App.getContext()));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}

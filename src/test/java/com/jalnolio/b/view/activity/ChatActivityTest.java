/*
 * Exercises the chat screen, its notifications and the messages tab in Robolectric against a live
 * chat server. The nested Customer opens its own socket.io 0.9 websocket as a customer id, so a
 * test can push texts to the logged-in foreman and read back from the server's history what the
 * foreman sent. A test typically logs in a foreman, creates one or more Customers, and then opens
 * ChatActivity or TabActivity. It then polls with waitFor until list rows, send states,
 * notifications or the server log match. Every text carries the instance's nonce so that rows left
 * on the server by earlier runs are never matched.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.pull;
import static com.jalnolio.b.TestSupport.serverLog;
import static com.jalnolio.b.TestSupport.start;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.model.Message;
import com.jalnolio.b.model2.Session;
import com.jalnolio.b.view.fragment.BigImageFragment;
import com.jalnolio.common.Protocol;
import com.jalnolio.common.ProtocolLib;
import com.jalnolio.common.im.WebSocketClient;
import com.jalnolio.common.util.AudioRecorder;
import com.sunny.HttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat with customers (a second chat client plays the customer), its notifications and the
 * messages tab, against the stand-in's chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ChatActivityTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own value of up to eight
     * digits. It is appended after a space to every text, which is what find and mine key on.
     */
    private final String nonce = String.valueOf(System.nanoTime() % 100000000L);

    @Before
    public void setUp() {
        // Several tests call reset again and then rerun the application's onCreate to act out an
        // app restart with the saved account.
        TestSupport.reset();
    }

    @Test
    public void talksWithACustomerBothWaysAndMarksItRead() throws Exception {
        // The constructor returns only once the server has reported the customer online, so say
        // can be called straight away.
        Customer zhang = new Customer("20001", TestSupport.loginForeman());
        // say blocks until the server acknowledges with sendMsgCb, so the message is already
        // stored when the chat opens and the chat has to fetch it.
        zhang.say("明天几点 " + nonce);
        ChatActivity chat = open("20001", "张女士");
        waitFor("the customer's message", () -> find(chat, "明天几点 " + nonce) != null);

        send(chat, "九点到 " + nonce);
        send(chat, "带上样板 " + nonce);
        // This is checked right after the click, before any acknowledgement can arrive, so the row
        // still shows SENDING. SEND_DEFAULT is the state it settles into once confirmed.
        assertEquals(Message.SendState.SENDING, find(chat, "带上样板 " + nonce).sendState);
        waitFor("both confirmed", () -> find(chat, "九点到 " + nonce).sendState == Message.SendState.SEND_DEFAULT
                && find(chat, "带上样板 " + nonce).sendState == Message.SendState.SEND_DEFAULT);
        // sent(1) filters the customer's history to type 1 texts from this foreman. That history
        // is replaced on every getNewChatMsg, so the wait polls until some later copy holds both.
        waitFor("the customer to have both", () -> zhang.sent(1).contains("九点到 " + nonce) && zhang.sent(1).contains("带上样板 " + nonce));

        zhang.say("好的 " + nonce);
        zhang.say("谢谢 " + nonce);
        waitFor("the replies in the open chat", () -> find(chat, "好的 " + nonce) != null && find(chat, "谢谢 " + nonce) != null);
        List<Message> rows = rows(chat);
        // rows keeps display order, so the last row is the newest. The server's readtime entry
        // must carry this customer id and exactly that row's sentTime, closed by a bar so a longer
        // time cannot match as a prefix.
        assertEquals("谢谢 " + nonce, rows.get(rows.size() - 1).content);
        // What is shown is read, up to the newest message.
        waitFor("the read time", () -> serverLog().contains("app.worker.readtime time_info=20001," + rows.get(rows.size() - 1).sentTime + "|"));
    }

    @Test
    public void pullDownLoadsOlderMessages() throws Exception {
        Customer chen = new Customer("20003", TestSupport.loginForeman());
        ChatActivity first = open("20003", "陈女士");
        // These arrive while the first chat is open, so all 22 are shown live and stored locally.
        for (int i = 1; i <= 22; i++) {
            chen.say(i + "号 " + nonce);
        }
        waitFor("all 22", () -> find(first, "22号 " + nonce) != null && mine(first) == 22);

        // Opened again, the chat shows the newest 20 from the local store; a pull brings the rest.
        ChatActivity chat = open("20003", "陈女士");
        waitFor("the newest 20", () -> mine(chat) == 20);
        // With 20 of 22 shown, the two oldest, 1号 and 2号, are left out. Checking that 2号 is absent
        // shows that the cut falls just below 3号.
        assertNull(find(chat, "2号 " + nonce));
        TestSupport.settle(500);
        // true pulls down from the top, the same direction that loads the first page in the
        // cooperation tests.
        pull((PullToRefreshListView) chat.findViewById(R.id.lvChat), true);
        waitFor("the older two", () -> mine(chat) == 22);
        // Older rows from other runs may sit above this test's 22. For example, with 5 such rows
        // the size is 27, and index 27 − 22 = 5 must be 1号.
        assertEquals("1号 " + nonce, rows(chat).get(rows(chat).size() - 22).content);
    }

    /** A voice or picture message goes out once, after its upload, with the file's address. */
    @Test
    public void recordsAVoiceClipSendsItOnceAfterItsUploadAndPlaysItOnTap() throws Exception {
        Customer zheng = new Customer("20006", TestSupport.loginForeman());
        zheng.say("方便说话吗 " + nonce);
        ChatActivity chat = open("20006", "郑先生");
        waitFor("the customer's question", () -> find(chat, "方便说话吗 " + nonce) != null);
        // ivSwitch is clicked before btnRcd is touched; the picture test clicks it before ivMore
        // in the same way.
        chat.findViewById(R.id.ivSwitch).performClick();
        View button = chat.findViewById(R.id.btnRcd);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The microphone writes the clip where the recorder asked.
        Field path = AudioRecorder.class.getDeclaredField("filePath");
        // filePath is private, so reflection reads where the singleton recorder will write this
        // clip.
        path.setAccessible(true);
        File clip = (File) path.get(AudioRecorder.getInstance());
        // "#!AMR\n" is the AMR file header, which gives the upload a non-empty file of the
        // expected kind.
        Files.write(clip.toPath(), "#!AMR\n".getBytes());
        TestSupport.settle(1500);
        // The up event is stamped 1500 ms after the down, the same span the test waited, so the
        // clip has a non-zero length.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, 10, 10, 0));

        waitFor("the clip confirmed", () -> last(chat).contentType == Message.ContentType.AUDIO
                && last(chat).sendState == Message.SendState.SEND_DEFAULT);
        waitFor("the customer to have it", () -> !zheng.sent(2).isEmpty());
        // The extra second gives a second send time to reach the server. A duplicate would then
        // show up as a size of 2 in the check below.
        TestSupport.settle(1000);
        assertEquals("voice messages", 1, zheng.sent(2).size());
        assertEquals(last(chat).sMessage.content, zheng.sent(2).get(0));
        // The customer receives the uploaded file's address, not the local path, so it ends in the
        // server's .amr name.
        assertTrue(zheng.sent(2).get(0), zheng.sent(2).get(0).endsWith(".amr"));

        // ShadowMediaPlayer needs info registered for a data source before it will prepare it.
        // Here the clip's path is given a duration of 60000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ListView list = list(chat);
        // getView with a null convertView builds a fresh row for the last item, so the icon
        // checked below reflects the adapter's playing state rather than a stale view.
        list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.flPlayVoice).performClick();
        waitFor("it plays", () -> ((ImageView) list.getAdapter().getView(list.getCount() - 1, null, list)
                .findViewById(R.id.ivVoiceIcon)).getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void sendsAPictureFromTheChooserAndOpensItFullSizeOnTap() throws Exception {
        Customer zhou = new Customer("20004", TestSupport.loginForeman());
        zhou.say("拍张照片看看 " + nonce);
        ChatActivity chat = open("20004", "周先生");
        waitFor("the customer's question", () -> find(chat, "拍张照片看看 " + nonce) != null);
        // A real 64×48 JPEG in the cache directory gives the upload a decodable picture.
        File picture = new File(chat.getCacheDir(), "kitchen.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Without a resolver for ACTION_PICK the package manager finds no gallery for the chooser
        // intent.
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), new ResolveInfo());
        chat.findViewById(R.id.ivSwitch).performClick();
        chat.findViewById(R.id.ivMore).performClick();
        chat.findViewById(R.id.tvPhoto).performClick();
        // peek leaves the intent queued; receiveResult then feeds the picked file's Uri back to
        // the chat as a RESULT_OK result.
        waitFor("the chooser", () -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        waitFor("the picture confirmed", () -> last(chat).contentType == Message.ContentType.IMAGE
                && last(chat).sendState == Message.SendState.SEND_DEFAULT);
        // Type 3 entries in the customer's history are pictures; the content is the uploaded
        // address, which ends in .jpg.
        waitFor("the customer to have it", () -> zhou.sent(3).contains(last(chat).sMessage.content));
        assertTrue(last(chat).sMessage.content.endsWith(".jpg"));

        ListView list = list(chat);
        list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.ivPicture).performClick();
        // The full-size view first shows the big_image_loading drawable, so the wait holds until
        // another drawable has replaced it.
        waitFor("the full size picture", () -> chat.findViewById(R.id.pvBig) != null
                && shadowOf(((ImageView) chat.findViewById(R.id.pvBig)).getDrawable()).getCreatedFromResId() != R.drawable.big_image_loading);
        View photo = chat.findViewById(R.id.pvBig);
        long now = SystemClock.uptimeMillis();
        // A quick down and up 50 ms apart at the same spot acts as a single tap, which must remove
        // pvBig.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        waitFor("the picture closed", () -> chat.findViewById(R.id.pvBig) == null);
    }

    @Test
    public void aMessageWithTheChatClosedRaisesANotificationThatOpensTheChat() throws Exception {
        Customer liu = new Customer("20002", TestSupport.loginForeman());
        liu.say("周六验收 " + nonce);
        // The notification text is the customer's name, a colon, and then the message content.
        waitFor("the notification", () -> notified("刘先生:周六验收 " + nonce) != null);

        // getSavedIntent returns the intent inside the notification's PendingIntent, that is, what
        // a tap would launch.
        Intent tap = shadowOf(notified("刘先生:周六验收 " + nonce).contentIntent).getSavedIntent();
        ChatActivity chat = start(ChatActivity.class, tap);
        assertEquals("刘先生", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
        waitFor("the message in the chat", () -> find(chat, "周六验收 " + nonce) != null);
    }

    /** The fault: every notification opened the chat notified last. */
    @Test
    public void eachConversationsNotificationOpensItsOwnChat() throws Exception {
        Account me = TestSupport.loginForeman();
        Customer zhang = new Customer("20001", me);
        Customer liu = new Customer("20002", me);
        zhang.say("量房改到周五 " + nonce);
        waitFor("the first notification", () -> notified("张女士:量房改到周五 " + nonce) != null);
        liu.say("钥匙放物业了 " + nonce);
        waitFor("the second notification", () -> notified("刘先生:钥匙放物业了 " + nonce) != null);

        // The first notification is read after the second was posted, so its extras must still
        // name its own customer.
        Intent tap = shadowOf(notified("张女士:量房改到周五 " + nonce).contentIntent).getSavedIntent();
        assertEquals("20001", tap.getStringExtra("targetId"));
        assertEquals("张女士", tap.getStringExtra("name"));
    }

    @Test
    public void theMessagesTabShowsEachCustomersLatestMessageUnreadAndOpensIt() throws Exception {
        Customer wu = new Customer("20005", TestSupport.loginForeman());
        wu.say("图纸收到了 " + nonce);
        wu.say("什么时候开工 " + nonce);
        TabActivity tabs = start(TabActivity.class, new Intent());
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // position must be greater than 0 because the system message row sits at position 1, as
        // the next assertion checks.
        waitFor("the customer's row", () -> tabs.findViewById(R.id.lvMessage) != null && position(list(tabs, R.id.lvMessage), "20005") > 0);
        ListView list = list(tabs, R.id.lvMessage);

        assertTrue(((Session) list.getItemAtPosition(1)).systemMessage != null);
        View row = list.getAdapter().getView(position(list, "20005"), null, list);
        assertEquals("什么时候开工 " + nonce, ((TextView) row.findViewById(R.id.tvMessage)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvTime)).getText().length() > 0);
        // ivMsgCount is visible because neither message has been read yet.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivMsgCount).getVisibility());

        list.performItemClick(row, position(list, "20005"), 0);
        // getNextStartedActivity removes the intent from the queue, so the next call sees only
        // what the click on row 1 starts.
        Intent chat = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("20005", chat.getStringExtra("targetId"));
        // A null view is enough here; only the position decides which screen opens.
        list.performItemClick(null, 1, 0);
        assertEquals(SystemMessageActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    /** After a restart with a saved account the chat connects and notifies without a new login. */
    @Test
    public void aSavedAccountConnectsTheChatWhenTheAppStarts() throws Exception {
        Account me = TestSupport.loginForeman();
        // The account object is kept from before the reset, and the Customer below still targets
        // its id.
        TestSupport.reset();
        RuntimeEnvironment.getApplication().onCreate();
        Customer sun = new Customer("20007", me);
        sun.say("在吗 " + nonce);
        waitFor("the notification", () -> notified("孙女士:在吗 " + nonce) != null);
    }

    /** The main screen logs out a saved account whose chat login the server refuses. */
    @Test
    public void aRefusedChatLoginLogsOutToTheLoginScreen() {
        Account account = TestSupport.register(TestSupport.newMobile(), TestSupport.PASSWORD);
        // Appending a 0 gives the saved account an id the server does not have, so its chat login
        // is refused. update stores that altered account.
        account.id = account.id + "0";
        AccountManager.getInstance().update(account);
        TestSupport.reset();
        RuntimeEnvironment.getApplication().onCreate();
        TabActivity tabs = start(TabActivity.class, new Intent());
        waitFor("the logout", () -> AccountManager.getInstance().getAccount() == null);
        // Both waits are needed because the logout clears the account before the login screen is
        // started.
        waitFor("the login screen", () -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    /** Turned while the gallery is open, the chat does not open it a second time. */
    @Test
    public void aChatTurnedWhileTheGalleryIsOpenDoesNotOpenItAgain() {
        TestSupport.loginForeman();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), new ResolveInfo());
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent("20004", "周先生")).setup();
        chat.get().findViewById(R.id.ivSwitch).performClick();
        chat.get().findViewById(R.id.ivMore).performClick();
        chat.get().findViewById(R.id.tvPhoto).performClick();
        // get, unlike peek, removes the gallery intent from the queue. Anything queued after
        // recreate must therefore have come from the recreated chat.
        waitFor("the gallery", () -> shadowOf(chat.get()).getNextStartedActivityForResult() != null);
        chat.recreate();
        TestSupport.settle(300);
        assertNull(shadowOf(chat.get()).peekNextStartedActivityForResult());
    }

    /** The history the chat takes back after a restart holds the foreman's own message: it raises no notification. */
    @Test
    public void theForemansOwnMessageBackAfterARestartRaisesNoNotification() throws Exception {
        Customer zhang = new Customer("20001", TestSupport.loginForeman());
        zhang.say("到了吗 " + nonce);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent("20001", "张女士")).setup();
        waitFor("the customer's question", () -> find(chat.get(), "到了吗 " + nonce) != null);
        send(chat.get(), "材料到了 " + nonce);
        waitFor("the message confirmed", () -> find(chat.get(), "材料到了 " + nonce) != null
                && find(chat.get(), "材料到了 " + nonce).sendState == Message.SendState.SEND_DEFAULT);
        // The chat is stopped but not destroyed, so only the restart below, not this screen,
        // receives the history.
        chat.pause().stop();
        String asked = " WS requestChatMsg user=" + zhang.foreman + " ";
        // The log length before the restart is the offset from which the history request is
        // searched. A request logged by the first run therefore cannot satisfy the wait.
        int restart = serverLog().length();
        TestSupport.reset();
        RuntimeEnvironment.getApplication().onCreate();
        waitFor("the history", () -> serverLog().indexOf(asked, restart) > 0);
        // The history's arrival is only requested, not confirmed, so a fixed pause lets it be
        // handled before the notifications are checked.
        TestSupport.settle(1500);
        assertNull(notified("张女士:材料到了 " + nonce));
    }

    /**
     * Builds the same extras that open passes. It is used where a test needs the
     * ActivityController to pause, stop or recreate the chat.
     */
    private static Intent intent(String id, String name) {
        return new Intent().putExtra("targetId", id).putExtra("name", name)
                .putExtra("header", "http://api.example/pic/avatar-" + id + ".png").putExtra("tel", "");
    }

    private static ChatActivity open(String id, String name) {
        return start(ChatActivity.class, new Intent().putExtra("targetId", id).putExtra("name", name)
                .putExtra("header", "http://api.example/pic/avatar-" + id + ".png").putExtra("tel", ""));
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
        chat.findViewById(R.id.tvSend).performClick();
    }

    private static ListView list(Activity activity, int id) {
        // The id names a PullToRefreshListView; the real ListView with the adapter is inside it.
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    private static ListView list(ChatActivity chat) {
        return list(chat, R.id.lvChat);
    }

    /** The rows of the chat, time rows left out. */
    private static List<Message> rows(ChatActivity chat) {
        List<Message> rows = new ArrayList<>();
        ListView list = list(chat);
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            Message m = (Message) list.getItemAtPosition(i);
            if (m.face != Message.Face.SHOWTIME) rows.add(m);
        }
        return rows;
    }

    private static Message last(ChatActivity chat) {
        List<Message> rows = rows(chat);
        // An empty Message stands in for an empty list, so lambdas polling in waitFor can read its
        // fields without a null check.
        return rows.isEmpty() ? new Message() : rows.get(rows.size() - 1);
    }

    private static Message find(ChatActivity chat, String text) {
        // The first row with exactly this content is returned, or null if none matches.
        for (Message m : rows(chat)) if (text.equals(m.content)) return m;
        return null;
    }

    /** How many rows this test's messages fill. */
    private int mine(ChatActivity chat) {
        int n = 0;
        // Only rows ending in a space and this instance's nonce are counted. Rows from other runs
        // or other tests on the same chat are skipped.
        for (Message m : rows(chat)) if (m.content != null && m.content.endsWith(" " + nonce)) n++;
        return n;
    }

    private static int position(ListView list, String customer) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Session && ((Session) item).buddy != null && customer.equals(((Session) item).buddy.remoteID)) return i;
        }
        // -1 means no session for that customer is listed yet; the tab test treats that as not
        // ready.
        return -1;
    }

    private static Notification notified(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing content text into "null", so such notifications never
            // match.
            if (text.equals(String.valueOf(shadowOf(n).getContentText()))) return n;
        }
        return null;
    }

    /** The customer's own chat client on the stand-in's chat, as the customers' app connects. */
    private static final class Customer implements WebSocketClient.Listener {
        /**
         * foreman holds the foreman's account id; the customer addresses texts to it and filters
         * history by it.
         */
        final String id, foreman;
        final WebSocketClient client;
        /**
         * Sent as start_offset in each history request, so sent() only sees messages from after
         * this client connected.
         */
        final long since = System.currentTimeMillis();
        /**
         * onMessage replaces this list as a whole under the instance lock, and sent reads it under
         * the same lock.
         */
        List<JSONObject> history = new ArrayList<>();
        volatile boolean online;
        /**
         * Both flags are written on the websocket's thread and read by waitFor lambdas on the test
         * thread, hence volatile.
         */
        volatile int confirmed;

        Customer(String id, Account foreman) throws Exception {
            this.id = id;
            this.foreman = foreman.id;
            Protocol p = ProtocolLib.getIMServer(foreman.ucode, false);
            // The foreman's chat server address comes from the same IM server request the app
            // makes, keyed by the foreman's ucode.
            JSONObject host = HttpUtil.post(p.toURL()).setParam(p.map).open().getJSONObject().getJSONObject("data");
            String base = "http://" + host.getString("host") + ":" + host.getString("port") + "/socket.io/1/";
            String query = "?ucode=cu-" + id + "&v=1.0";
            // A socket.io 0.9 handshake reply is "sid:heartbeat:close:transports", so the first
            // field is the session id for the websocket URL.
            String sid = HttpUtil.post(base + query).open().getString().split(":")[0];
            client = new WebSocketClient(new URI(base + "websocket/" + sid + query), null);
            // Once connected, onConnect sends login, and a checkOnLine reply with flag 0 sets
            // online, which the wait below needs.
            client.connect(this);
            waitFor("customer " + id + " online", () -> online);
        }

        /** An event as socket.io 0.9 frames it, its one argument given as key, value, ... */
        void emit(String name, Object... kv) {
            try {
                JSONObject arg = new JSONObject();
                // Arguments are read in key, value pairs; an odd count reads past the end and
                // throws ArrayIndexOutOfBoundsException.
                for (int i = 0; i < kv.length; i += 2) arg.put((String) kv[i], kv[i + 1]);
                // In socket.io 0.9 the leading 5 marks an event frame. The JSON carries the event
                // name and an args array holding the one object.
                client.send("5:::" + new JSONObject().put("name", name).put("args", new JSONArray().put(arg)));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        /** Sends a text to the foreman and waits until the server has it. */
        void say(String text) {
            // The count is taken before sending, so any later sendMsgCb counts as the server
            // having taken this text.
            int before = confirmed;
            emit("sendMsg", "target_id", foreman, "msg_content", text, "msg_type", 1, "voice_length", "",
                    "msg_id", String.valueOf(System.nanoTime()));
            waitFor("the server to take " + text, () -> confirmed > before);
        }

        /** The contents of the messages of that type the foreman sent since this client came. */
        synchronized List<String> sent(int type) {
            List<String> contents = new ArrayList<>();
            for (JSONObject m : history) {
                if (foreman.equals(m.optString("user_id")) && m.optInt("msg_type") == type) contents.add(m.optString("msg_content"));
            }
            return contents;
        }

        @Override
        public void onConnect() {
            emit("login", "user_id", id);
        }

        @Override
        public void onMessage(String message) {
            JSONObject arg;
            String name;
            try {
                // Frames without ":::" give indexOf −1, so the substring starts at index 2. A
                // heartbeat "2::" becomes ":", fails to parse and is dropped.
                JSONObject ev = new JSONObject(message.substring(message.indexOf(":::") + 3));
                name = ev.getString("name");
                arg = ev.getJSONArray("args").getJSONObject(0);
            } catch (JSONException | RuntimeException e) {
                return;
            }
            if (name.equals("checkOnLine")) {
                online = "0".equals(arg.optString("flag"));
            } else if (name.equals("sendMsgCb")) {
                confirmed++;
            } else if (name.equals("checkNewMsg")) {
                // When the server signals new messages, the client asks for up to 1000 messages
                // since this client came. The reply arrives as getNewChatMsg.
                emit("requestChatMsg", "start_offset", since, "limit", 1000, "client_flag", "Drive");
            } else if (name.equals("getNewChatMsg")) {
                List<JSONObject> all = new ArrayList<>();
                JSONArray l = arg.optJSONArray("list");
                // Null entries from optJSONObject would make sent() throw, but the server's list
                // holds objects.
                for (int i = 0; l != null && i < l.length(); i++) all.add(l.optJSONObject(i));
                synchronized (this) {
                    history = all;
                }
            }
        }

        @Override
        public void onMessage(byte[] data) {
        }

        @Override
        public void onDisconnect(int code, String reason) {
        }

        @Override
        public void onError(Exception error) {
        }
    }
}

/*
 * Runs a chat client over a socket.io WebSocket connection and keeps a local SQLite copy of every
 * message. start() creates the single instance, which starts a looper thread that sends all
 * outgoing frames in order, a connectivity receiver and a retry thread that reconnects when the
 * network returns or the server drops the link. connect() looks up the server, performs the
 * socket.io handshake and opens the WebSocket; the listener then logs in, sends heartbeats, stores
 * pulled messages, advances the saved "LAST_OFFSET" pull point and posts batches to listeners on
 * the main thread. Sent messages wait in a pool keyed by a generated msg_id until the server
 * confirms them, and per-contact read positions are kept in shared preferences and synced to the
 * server.
 */
package com.jalnolio.common.im;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalnolio.common.Protocol;
import com.jalnolio.common.ProtocolLib;
import com.jalnolio.common.TaskUtil;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;
import com.sunny.HttpUtil;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 实时聊天类
 */
public class IMEngine {

    /**
     * Every onReceiveMessage call in this class is posted through the main-looper handler, so
     * implementations run on the UI thread.
     */
    public static interface IMListener {

        /**
         * 实时消息（如果绑定了超过一个这个类的实例，每次消息都会被多次推送）
         * 
         * @param beans 返回的消息
         * @param local 本地更新，一般是当初始化联系人窗口时，从本机取数据时为true
         * @param reverse 如果local这个字段为true时，这个标记为ture认为数据只包含旧消息，如果这个标记为false，数据只包含新消息
         */
        void onReceiveMessage(ArrayList<SMessage> beans, boolean local, boolean reverse);
    }

    /**
     * Called directly from the socket listener's onMessage, not posted to the main thread, when
     * the "checkOnLine" reply carries a flag other than "0".
     */
    public static interface ErrorListener {
        void onLoginError();
    }

    /**
     * Both callbacks are posted to the main thread. onError fires when a send cannot be queued,
     * when building the JSON fails, or once for each unconfirmed message when cleanup() runs.
     */
    public static interface DeliverListener {

        /**
         * 消息已经发送完毕
         * 
         * @param bean
         */
        void onFinish(SMessage bean);

        /**
         * 消息发送失败
         * 
         * @param bean
         */
        void onError(SMessage bean);
    }

    /** 当前协议版本号 */
    private static final String IM_VERSION = "1.0";

    /**
     * 唯一实例对象
     */
    private static IMEngine instance = null;

    /**
     * 追踪消息监听对象
     */
    private static HashSet<IMListener> newsListeners = new HashSet<IMListener>();

    /**
     * 实时消息监听对象
     */
    private static HashSet<IMListener> fullListeners = new HashSet<IMListener>();

    /**
     * WebSocket连接状态
     */
    private static AtomicBoolean isConnect = new AtomicBoolean(false);

    /**
     * 网络通断时尝试重连
     */
    private static ReentrantLock retryLock = new ReentrantLock();
    /**
     * The connectivity receiver signals this when the network comes back, which wakes RetryThread
     * early from its offline wait. It shares retryLock with serverCondition, and that lock must be
     * held to await or signal either one.
     */
    private static Condition networkCondition = retryLock.newCondition();

    /**
     * 服务器主动端口时尝试重连
     */
    private static Condition serverCondition = retryLock.newCondition();

    /**
     * 用户列表缓存 (供 updateUserList() 使用)
     */
    private static JSONArray updateUserListCache = new JSONArray();

    /**
     * 登陆与否的标志
     */
    private static AtomicBoolean hasLogin = new AtomicBoolean(false);

    /**
     * 当前用户的ID
     */
    private static String userID;

    /**
     * Held weakly, so the engine does not keep the registering object alive; once that object is
     * collected, login errors go unreported.
     */
    private static WeakReference<ErrorListener> loginListener;

    /**
     * The client of the current connection. Heartbeats and listener callbacks compare their own
     * client with this field so that a replaced connection cannot act on the engine.
     */
    private WebSocketClient mClient;
    private String userCode;
    private String userICON;
    private String username;

    /**
     * Assigned inside MessageThread.run(), so it exists only once that thread has prepared its
     * looper. Every frame passed to emit() and every heartbeat runs on that one thread, in post
     * order.
     */
    private Handler mSendHandler;

    /**
     * 发送消息回调
     */
    private Handler uiHandler;
    /**
     * Messages awaiting a "sendMsgCb" reply, keyed by the msg_id made in sendMessage. cleanup()
     * and the sendMsgCb branch synchronize on this map before reading or removing entries.
     */
    private final HashMap<String, SMessage> deliverPool = new HashMap<String, SMessage>();
    private HashSet<DeliverListener> deliverListeners = new HashSet<IMEngine.DeliverListener>();

    private Context context;
    /**
     * Forwarded to the ProtocolLib calls for the server lookup and for read sync.
     */
    private boolean testMode;

    /**
     * Runs once per process, from the first start() call. The sender thread is started before
     * anything can call emit(), and the retry thread is started last.
     */
    private IMEngine(boolean testMode) {
        this.testMode = testMode;
        this.context = App.getContext();
        MessageThread mt = new MessageThread();
        mt.start();

        uiHandler = new Handler(Looper.getMainLooper());

        // 监听网络状态的变化

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // On each connectivity broadcast that finds the network up, it asks ReadManager to upload
        // pending read times. It then wakes RetryThread, so a reconnect does not wait out the
        // 10-second offline timeout.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isConnected = HttpUtil.isNetworkConnected(context);
                if (isConnected) {
                    ReadManager.tryUpload();
                    retryLock.lock();
                    try {
                        networkCondition.signalAll();
                    } finally {
                        retryLock.unlock();
                    }
                }
            }
        }, intentFilter);

        // The retry loop calls connect() whenever the socket is not marked connected and a user is
        // logged in. A failed or skipped first connect from start() is therefore attempted again
        // here.
        RetryThread rt = new RetryThread();
        rt.start();
    }

    /**
     * 注册实时消息的监听类，注意要在onDestroy中执行对应的unregister方法
     * 
     * @param listener 监听回调
     */
    public static void registerIMListener(IMListener listener) {
        // newsListeners get only non-empty server batches from "Drive" pulls. Local history
        // queries and "Reverse" pages go only to fullListeners.
        newsListeners.add(listener);
    }

    public static void unregisterIMListener(IMListener listener) {
        newsListeners.remove(listener);
    }

    /**
     * 注册消息发送结果监听
     * 
     * @param deliverListener
     */
    public static void registerDeliverListener(DeliverListener deliverListener) {
        instance.deliverListeners.add(deliverListener);

    }

    public static void unregisterDeliverListener(DeliverListener deliverListener) {
        instance.deliverListeners.remove(deliverListener);
    }

    public static void unregisterFullListener(IMListener listener) {
        fullListeners.remove(listener);
    }

    /**
     * 查询本地保存的聊天记录 (如果本地没有数据，则会自动向服务器请求数据)
     * 
     * @param limit
     */
    public static void getMessages(IMListener listener, String targetID, int limit) {
        // The listener stays in fullListeners until unregisterFullListener is called. Until then
        // it also receives every later server batch, both Drive and Reverse.
        fullListeners.add(listener);

        SQLiteDatabase db = IMDatabase.get().getReadableDatabase();
        // Rows are read newest first so that LIMIT keeps the latest ones; inserting each at index
        // 0 restores oldest-first order. For example, timestamps 30, 20, 10 with limit 2 read as
        // 30, 20 and are delivered as [20, 30].
        Cursor c = db.query("DB_IM_NAME", null, "target_id=? AND u_code=?", new String[] {
                targetID, userID
        }, null, null, "timestamp DESC", String.valueOf(limit));

        int columnJSON = c.getColumnIndex("json");
        int columnID = c.getColumnIndex("local_id");
        int columnReaded = c.getColumnIndex("read");
        final ArrayList<SMessage> beans = new ArrayList<SMessage>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            String json = c.getString(columnJSON);
            int id = c.getInt(columnID);
            try {
                // Rows whose json does not parse are skipped, so the batch can be shorter than
                // limit. read comes from the column rather than the json, because saveRead updates
                // only the column.
                SMessage bean = getModelForLocal(new JSONObject(json));
                bean.localID = id;
                bean.read = c.getInt(columnReaded);
                beans.add(0, bean);
            } catch (JSONException e) {
                // ingore
            }
        }
        c.close();

        // The same list object is handed to every full listener, not only the one passed in.
        for (final IMListener l : fullListeners) {
            instance.uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    l.onReceiveMessage(beans, true, false);
                }
            });
        }

        // 如果本地没有数据，则需要从服务端拉取数据
        if (beans.size() < 1) {
            // A server pull for this contact happens only when local history is empty. The reply
            // arrives later as a Drive "getNewChatMsg" event.
            instance.queryMessage(targetID);
        }
    }

    /**
     * 上拉刷新接口
     * 
     * @param endTimestamp 本地的最小时间戳
     * @param targetID
     * @param limit
     */
    public static void getMessages(String endTimestamp, String targetID, int limit) {
        SQLiteDatabase db = IMDatabase.get().getReadableDatabase();
        // Only rows strictly older than endTimestamp are returned, so the boundary message already
        // on screen is not delivered again.
        Cursor c = db.query("DB_IM_NAME", null, "target_id=? AND timestamp<? AND u_code=?",
                new String[] {
                        targetID, endTimestamp, userID
                }, null, null, "timestamp DESC", String.valueOf(limit));

        int columnJSON = c.getColumnIndex("json");
        int columnID = c.getColumnIndex("local_id");
        int columnReaded = c.getColumnIndex("read");

        final ArrayList<SMessage> beans = new ArrayList<SMessage>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            String json = c.getString(columnJSON);
            int id = c.getInt(columnID);
            try {
                SMessage bean = getModelForLocal(new JSONObject(json));
                bean.localID = id;
                bean.read = c.getInt(columnReaded);
                beans.add(0, bean);
            } catch (JSONException e) {
                // ingore
            }
        }
        c.close();

        for (final IMListener l : fullListeners) {
            instance.uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // reverse=true marks the batch as older history for the listeners.
                    l.onReceiveMessage(beans, true, true);
                }
            });
        }

        // The server is asked for the same page regardless of the local result. Its "Reverse"
        // reply is delivered to fullListeners even when every message in it was already stored.
        instance.loadMore(endTimestamp, targetID, limit);
    }

    /**
     * 取出最新一条消息
     * 
     * @param justIn 是否只取对方发过来的消息
     * @return
     */
    public static SMessage getLatestMessage(boolean justIn) {
        SMessage bean = null;
        // With no user ID set, no query runs and null is returned.
        if (!TextUtils.isEmpty(userID)) {
            // justIn limits the query to rows stored with outgoing=0, that is, messages from
            // others.
            Cursor c = IMDatabase.get().getReadableDatabase().query("DB_IM_NAME", null,
                    "u_code=?" + (justIn ? " AND outgoing=0" : ""), new String[] {
                            userID
                    }, null, null, "timestamp desc", "1");
            if (c.getCount() > 0) {
                c.moveToFirst();

                int read = c.getInt(c.getColumnIndex("read"));
                String json = c.getString(c.getColumnIndex("json"));

                try {
                    // If the json does not parse, bean stays null. read is taken from the column,
                    // which saveRead keeps current.
                    bean = getModelForLocal(new JSONObject(json));
                    bean.read = read;
                } catch (JSONException e) {
                    // ignore
                }
            }
            c.close();
        }
        return bean;
    }

    /**
     * 取出最近一条跟某人有关系的消息
     * 
     * @see getLatestMessage
     * @param targets 这是一个List<String>
     * @return
     */
    public static HashMap<String, SMessage> getLatestMessage(List<String> targets) {
        HashMap<String, SMessage> beans = new HashMap<String, SMessage>();
        SQLiteDatabase db = IMDatabase.get().getReadableDatabase();
        // One query runs per target. Targets with no rows or with unparsable json get no entry in
        // the map.
        for (String targetID : targets) {
            Cursor c = db.query("DB_IM_NAME", null, "target_id=? AND u_code=?", new String[] {
                    targetID, userID
            }, null, null, "timestamp desc", "1");
            if (c.getCount() > 0) {
                c.moveToFirst();

                int read = c.getInt(c.getColumnIndex("read"));
                String json = c.getString(c.getColumnIndex("json"));

                try {
                    SMessage bean = getModelForLocal(new JSONObject(json));
                    bean.read = read;
                    beans.put(targetID, bean);
                } catch (JSONException e) {
                    // ignore
                }
            }
            c.close();
        }

        return beans;
    }

    /**
     * 注册当消息接收中出现error的回调
     * 
     * @param l
     */
    public static void setErrorLogin(ErrorListener l) {
        // Replaces any listener registered earlier.
        loginListener = new WeakReference<IMEngine.ErrorListener>(l);
    }

    /**
     * 启动IM服务
     * 
     * @param id 用户ID
     * @param userCode 登录用的用户代码
     * @param userICON 用户头像
     * @param username 对应ID的用户名
     */
    public static void start(boolean testMode, String id, String userCode, String userICON, String username) {
        // Later calls reuse the existing instance, so the testMode from the first call stays in
        // effect.
        if (instance == null) {
            instance = new IMEngine(testMode);
        }

        // hasLogin controls both connect() and RetryThread's reconnect attempts.
        hasLogin.set(true);

        IMEngine.userID = id;
        instance.userCode = userCode;
        instance.userICON = userICON;
        instance.username = username;

        // 尝试连接服务器
        final boolean isConnected = HttpUtil.isNetworkConnected(App.getContext());
        // Without a network no thread is started here, and RetryThread connects once the network
        // is back. connect() does blocking HTTP, so it runs off the caller's thread.
        if (isConnected) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    instance.connect();
                }
            }).start();
        }
    }

    /**
     * 关闭IM服务，当自己退出登陆时，请调此方法
     */
    public static void end() {
        // hasLogin is cleared before cleanup, so RetryThread does not reconnect after the link is
        // dropped.
        hasLogin.set(false);

        // 复位最后偏移量
        SharedPreferences preference = App.getContext().getSharedPreferences("im_timestamp",
                Context.MODE_PRIVATE);
        Editor edit = preference.edit();
        // Clearing LAST_OFFSET makes the next login's first pull start from offset 0.
        edit.clear();
        edit.commit();

        if (instance != null) {
            // Disconnects the socket and reports every unconfirmed send as failed.
            instance.cleanup();
        }
    }

    /**
     * 发送普通消息
     */
    public static void sendMessage(SMessage bean) {
        // The send time is stamped on the bean itself. It becomes send_time and later the stored
        // timestamp.
        bean.time = System.currentTimeMillis();

        JSONArray ja = new JSONArray();
        try {
            // The nanoTime string acts as msg_id. The server echoes it in "sendMsgCb", which lets
            // the reply be matched to this bean.
            String key = String.valueOf(System.nanoTime());
            JSONObject data = new JSONObject();
            data.put("target_id", bean.targetID)
                    .put("msg_content", bean.content)
                    .put("msg_type", bean.type.getValue())
                    .put("voice_length", bean.audioLength)
                    .put("send_time", bean.time)
                    .put("local_path", bean.localPath)
                    .put("user_id", userID)
                    .put("user_name", instance.username)
                    .put("user_logo", instance.userICON)
                    .put("msg_id", key);
            ja.put(data);
            // The bean enters the pool before sending. If the send is refused, it is reported as
            // an error but stays in the pool until cleanup() or a matching reply.
            instance.deliverPool.put(key, bean);

            // send() returns false without queuing anything when the socket is not marked
            // connected. The message is not kept for a later retry.
            boolean isError = !instance.send("sendMsg", ja, false);
            if (isError) {
                instance.callbackError(bean);
            }

        } catch (JSONException e) {
            instance.callbackError(bean);
        }
    }

    public static void setLastOffset(long offset) {
        // 保存最后偏移量
        if (offset > 1) {
            SharedPreferences preference = App.getContext().getSharedPreferences("im_timestamp",
                    Context.MODE_PRIVATE);
            Editor edit = preference.edit();
            edit.putLong("LAST_OFFSET", offset);
            edit.commit();
        }
    }

    /**
     * 解析本地保存的消息体
     * 
     * @param jo
     * @return
     */
    public static SMessage getModelForLocal(JSONObject jo) {
        // outgoing为本地特供属性，标注此消息是我发出的还是对方发出的
        SMessage m = new SMessage();
        // Reads the keys written by getJSONForLocal. A missing msg_type defaults to 1, and a
        // missing is_read defaults to 1 (read).
        m.remoteID = jo.optString("chat_id");
        m.isOutgoing = jo.optBoolean("outgoing");
        m.targetID = jo.optString("target_id");
        m.type = SMessage.Type.valueOf(jo.optInt("msg_type", 1));
        m.content = jo.optString("msg_content");
        m.audioLength = jo.optString("voice_length");
        m.time = jo.optLong("send_time");
        m.read = jo.optInt("is_read", 1);
        m.localPath = jo.optString("local_path");
        return m;
    }

    /**
     * A message whose user_id equals myChatID, ignoring case, counts as ours. Its targetID is then
     * the recipient from target_id; otherwise it is the sender. For example, user_id "u7" with
     * myChatID "U7" gives isOutgoing=true and targetID=target_id. local_path is not read here.
     */
    public static SMessage getModelForServer(JSONObject jo, String myChatID) {
        SMessage m = new SMessage();
        m.remoteID = jo.optString("chat_id");
        String userID = jo.optString("user_id", "");
        m.isOutgoing = myChatID.equalsIgnoreCase(userID);
        if (m.isOutgoing) {
            // 如果是我发的，那么target_id就是对方的id
            userID = jo.optString("target_id");
        }
        m.targetID = userID;
        m.type = SMessage.Type.valueOf(jo.optInt("msg_type", 1));
        m.content = jo.optString("msg_content");
        m.audioLength = jo.optString("voice_length");
        m.time = jo.optLong("send_time");
        m.read = jo.optInt("is_read", 1);
        return m;
    }

    /**
     * The local storage form. It adds "outgoing" and "local_path", which getModelForLocal reads
     * back.
     */
    private static JSONObject getJSONForLocal(SMessage m) throws JSONException {

        JSONObject jo = new JSONObject();
        jo.put("target_id", m.targetID)
                .put("chat_id", m.remoteID)
                .put("msg_content", m.content)
                .put("msg_type", m.type.getValue())
                .put("voice_length", m.audioLength)
                .put("send_time", m.time)
                .put("local_path", m.localPath)
                .put("is_read", m.read)
                .put("outgoing", m.isOutgoing)
                ;

        return jo;
    }

    /**
     * 通过联系人的ID查询未读信息有多少条
     * 
     * @param userIDs 这是一个List<String>
     * @return
     */
    public static HashMap<String, Integer> getUnreadCount(List<String> userIDs) {
        // Unread means incoming rows for the contact that are newer than its saved read line. For
        // example, a read line of 100 and incoming rows at 90, 120 and 150 give a count of 2.
        HashMap<String, Integer> map = new HashMap<String, Integer>();

        SQLiteDatabase db = IMDatabase.get().getReadableDatabase();
        SharedPreferences preference = App.getContext().getSharedPreferences("READ_LINE_MESSAGE",
                Context.MODE_PRIVATE);

        for (String targetID : userIDs) {
            // Without a saved read line the default is 0, so every stored incoming message for
            // that contact counts.
            long readLine = preference.getLong(targetID, 0);
            Cursor c = db
                    .query("DB_IM_NAME", null, "target_id=? AND u_code=? AND timestamp>" + readLine
                            + " AND outgoing=0", new String[] {
                            targetID, userID
                    }, null, null, null);
            map.put(targetID, c.getCount());
            c.close();
        }

        return map;
    }
    
    public static void cleanRead () {
        // Drops every saved read line, so getUnreadCount again counts all stored incoming
        // messages. The "read" column is left unchanged.
        App.getContext().getSharedPreferences("READ_LINE_MESSAGE", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * 设置已读
     * 
     * @param userID 会话方的ID，其实不一定就是对方的，如果聊天记录中只有一个对话方，那么这个ID就是对话方，
     *            如果是多人对话，那么这个ID就是我自己
     * @return
     */
    public static boolean setRead(String userID, long time) {
        // The server is told only when the local save accepts the time. A time earlier than the
        // stored line returns false and sends nothing.
        if (saveRead(userID, time)) {
            // 向服务器同步数据
            HashMap<String, Long> m = new HashMap<String, Long>();
            m.put(userID, time);
            // A sysTime of 0 means no "SYS" entry is queued if this sync fails.
            syncRead(m, 0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 查询最后一条消息的时间
     * 
     * @param targetID
     * @return
     */
    public static long getLatestMessageTime(String targetID) {
        // Stays 0 when the contact has no stored messages.
        long time = 0;
        SQLiteDatabase db = IMDatabase.get().getReadableDatabase();
        Cursor c = db.query("DB_IM_NAME", new String[] {
            "timestamp"
        }, "target_id=? AND u_code=?", new String[] {
                targetID, userID
        }, null, null, "timestamp DESC", "1");
        if (c.getCount() > 0) {
            c.moveToFirst();
            time = c.getLong(c.getColumnIndex("timestamp"));
        }
        c.close();
        return time;
    }

    /**
     * 保证保存的信息不会出现时间不一致的状况
     * 
     * @param targetID 会话方ID
     * @param time 阅读的时间线
     * @return 保存成功返回true，没能保存成功的是因为出现了时间冲突
     */
    private static boolean saveRead(String targetID, long time) {
        boolean isSave = true;
        // 把最后的阅读标记返还给本地
        SharedPreferences preference = App.getContext().getSharedPreferences("READ_LINE_MESSAGE",
                Context.MODE_PRIVATE);
        long latest = preference.getLong(targetID, 0);

        // Equal times are accepted. For example, with 200 stored, 150 is rejected and 200 is saved
        // again.
        if (time >= latest) {
            Editor edit = preference.edit();
            edit.putLong(targetID, time);
            edit.commit();
            // 让目标用户的聊天信息全部刷成已读
            SQLiteDatabase db = IMDatabase.get().getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("read", 1);
            // Marks every stored row for the contact at or before time as read in the column. The
            // is_read value inside the json is not changed.
            db.update("DB_IM_NAME", values, "target_id=? AND u_code=? AND timestamp<=" + time,
                    new String[] {
                            targetID, userID
                    });
        } else {
            isSave = false;
        }

        return isSave;
    }

    /**
     * 向服务器同步阅读状态
     * 
     * @param map 阅读数据
     * @param sysTime 系统时间，用于对比服务器与客户端的时间差
     */
    public static void syncRead(final HashMap<String, Long> map, final long sysTime) {
        // userCode and testMode come from the singleton, so start() must have run first.
        Protocol p = ProtocolLib.syncReadTime(instance.userCode, map, String.valueOf(sysTime), instance.testMode);
        TaskUtil.newTask(p, new TaskUtil.Listener() {

            @Override
            public void onFinish(JSONObject response) {
                int result = response.optInt("result", 0);
                // The server returns one read time per user. Each goes through saveRead, so a time
                // older than the local line is ignored.
                if (result == 1) {
                    JSONArray array = response.optJSONArray("data");
                    if (array != null) {
                        int l = array.length();
                        for (int i = 0; i < l; i++) {
                            JSONObject jo = array.optJSONObject(i);
                            String ru = jo.optString("userid");
                            long lastRead = jo.optLong("last_read_time");
                            if (!TextUtils.isEmpty(ru)) {
                                saveRead(ru, lastRead);
                            }
                        }
                    }
                } else {
                    // Any non-1 result, like a network error, hands the requested times to
                    // ReadManager for a later upload.
                    save();
                }
            }

            @Override
            public void onNetworkError(boolean isTimeout) {
                save();
            }
            
            void save () {
                // 把目前阅读的进度交给ReadManager等待同步
                if (map != null && map.size() > 0) {
                    for (String userID : map.keySet()) {
                        ReadManager.waitSync(userID, map.get(userID));
                    }
                }
                
                // The "SYS" entry is queued only for a positive sysTime.
                if (sysTime > 0) {
                    ReadManager.waitSync("SYS", sysTime);
                }
            }

        });
    }

    /**
     * Returns true if at least one of the given messages was inserted. Messages whose json cannot
     * be built are logged and skipped.
     */
    public static boolean saveMessage(SMessage... adds) {
        boolean isSave = false;
        SQLiteDatabase db = IMDatabase.get().getWritableDatabase();
        for (SMessage m : adds) {

            // Deduplicates by remote_id: a message already stored under that id is skipped, even
            // if its other fields differ.
            try {
                // 检查是否存在相同内容的消息
                Cursor c = db.query("DB_IM_NAME", new String[] {
                    "read"
                }, "remote_id=?", new String[] {
                    m.remoteID
                }, null, null, null, null);
                boolean sameID = c.getCount() > 0;
                c.close();

                if (!sameID) {
                    ContentValues values = new ContentValues();
                    values.put("remote_id", m.remoteID);
                    values.put("target_id", m.targetID);
                    values.put("json", getJSONForLocal(m).toString());
                    values.put("timestamp", m.time);
                    values.put("u_code", userID);
                    // Outgoing messages are always stored as read, and incoming ones keep their
                    // own read value.
                    values.put("read", (m.isOutgoing ? 1 : m.read));
                    values.put("outgoing", m.isOutgoing ? 1 : 0);
                    // 确保消息仅仅记录一次
                    m.localID = db.replace("DB_IM_NAME", null, values);
                    // localID is set only for newly inserted rows. Skipped duplicates keep their
                    // old localID.
                    isSave = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isSave;
    }

    /**
     * The list is cached even while offline. The cache is sent again when the server's connect
     * frame (type 1) arrives, if the socket is then marked connected.
     */
    public void updateUserList(JSONArray ja) {
        try {
            // 由于updateUserList函数能反复调用，且在不能保证有效的连接时，依然能调用，所以在此需要记录一下可用的参数
            updateUserListCache = ja;
            if (isConnect.get()) {
                send("updateUserList", ja, false);
            }
        } catch (JSONException e) {
            // ingore
        }
    }

    /**
     * Wraps the call as a socket.io event frame, "5:::" followed by {"name":...,"args":[...]}.
     * isLogin skips the connected check, because isConnect becomes true only after the login
     * reply.
     */
    public boolean send(String name, JSONArray args, boolean isLogin) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("name", name);
        event.put("args", args);

        String message = String.format("5:::%s", event.toString());

        boolean success = true;
        if (isLogin) {
            // emit() only posts to the sender thread, so true means queued, not delivered.
            instance.emit(message);
        } else {
            if (isConnect.get()) {
                instance.emit(message);
            } else {
                success = false;
            }
        }

        return success;
    }

    /**
     * 登陆接口
     */
    private void login() {
        JSONArray ja = new JSONArray();
        JSONObject json = new JSONObject();
        try {
            // The login payload is this user's ID and the device MAC address from AndroidUtil.
            json.put("user_id", userID);
            json.put("m_address", AndroidUtil.getMacAddress(App.getContext()));
            ja.put(json);
            send("login", ja, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts onError for the bean to every deliver listener on the main thread.
     */
    private void callbackError(final SMessage bean) {
        for (final DeliverListener listener : deliverListeners) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onError(bean);
                }
            });
        }
    }

    /**
     * Synchronized so that overlapping disconnect and error callbacks do not run cleanup at the
     * same time.
     */
    private synchronized void cleanup() {
        if (mClient != null) {
            isConnect.set(false);
            mClient.disconnect();
        }
        synchronized (deliverPool) {
            // Every unconfirmed message is reported as failed and the pool is emptied, so a late
            // "sendMsgCb" for one of them finds nothing.
            for (String key : deliverPool.keySet()) {
                SMessage bean = deliverPool.get(key);
                if (bean != null) {
                    callbackError(bean);
                }
            }
            deliverPool.clear();
        }
    }

    private void connect() {
        if (hasLogin.get()) {
            try {
                // A fixed default address, used when the server lookup below fails. A trailing
                // slash is trimmed before the socket.io path is appended.
                String mURL = URI.create("http://talk.im.example:8796").toString().replaceAll("/$", "") + "/socket.io/1/";
                
                // Any failure in the lookup, including a missing "data" object, is logged and
                // leaves the default address in place.
                try {
                    Protocol p = ProtocolLib.getIMServer(userCode, instance.testMode);
                    JSONObject jsonObject = HttpUtil.post(p.toURL())
                            .setParam(p.map)
                            .open().getJSONObject();
                    jsonObject = jsonObject.optJSONObject("data");
                    String ip = jsonObject.optString("host");
                    String port = jsonObject.optString("port");
                    mURL = URI.create("http://" + ip + ":" + port).toString().replaceAll("/$", "") + "/socket.io/1/";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                String param = "?ucode=" + URLEncoder.encode(userCode, "UTF-8") + "&v="
                        + URLEncoder.encode(IM_VERSION, "UTF-8");
                // The handshake reply is split on colons: field 0 is the session id, field 1 the
                // heartbeat timeout in seconds, and field 3 the comma-separated transports.
                String line = HttpUtil.post(mURL + param).open().getString();
                String[] params = line.split(":");
                String mSession = params[0];
                String heartbeat = params[1];
                int mHeartbeat;
                if (TextUtils.isEmpty(heartbeat)) {
                    mHeartbeat = 30 * 1000;
                } else {
                    // Heartbeats go out at half the server timeout: "60" gives 30000 ms, and an
                    // empty value also gives 30000 ms.
                    mHeartbeat = (Integer.parseInt(heartbeat) / 2) * 1000;
                }

                boolean pass = false;
                String[] transports = params[3].split(",");
                for (String k : transports) {
                    if (k.equalsIgnoreCase("websocket")) {
                        pass = true;
                        break;
                    }
                }

                // Without a websocket transport, the exception is logged and no client is created;
                // RetryThread tries again later.
                if (!pass) {
                    throw new Exception("websocket not supported");
                }

                URI uri = new URI(mURL + "websocket/" + mSession + param);
                // Replacing mClient makes any earlier connection's listener and heartbeat ignore
                // their later events.
                mClient = new WebSocketClient(uri, null);
                mClient.connect(new WebSocketListener(mClient, mHeartbeat));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void emit(final String content) {
        // The frame goes to whichever client is current when the runnable runs, and it is dropped
        // if there is none.
        mSendHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mClient != null) {
                    mClient.send(content);
                }
            }
        });
    }

    private class WebSocketListener implements WebSocketClient.Listener {

        WebSocketClient mClient;
        int heartbeat;

        /**
         * Each listener keeps its own client so it can tell whether its connection is still the
         * current one.
         */
        public WebSocketListener(WebSocketClient client, int heartbeat) {
            mClient = client;
            this.heartbeat = heartbeat;
        }

        @Override
        public void onConnect() {
            // The heartbeat re-posts itself every interval. It sends "2:::" until its client is no
            // longer the current one.
            mSendHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // A heartbeat ends with its connection's client
                    if (mClient != IMEngine.this.mClient) {
                        return;
                    }
                    mSendHandler.postDelayed(this, heartbeat);
                    mClient.send("2:::");
                }
            }, heartbeat);

            // Login is sent right after the socket opens. isConnect stays false until
            // "checkOnLine" answers with flag "0".
            login();
        }

        @Override
        public void onMessage(String message) {
            // A socket.io frame is type:id:endpoint:data. The split limit of 4 keeps any colons
            // inside the JSON data intact.
            String[] params = message.split(":", 4);
            int type = Integer.parseInt(params[0]);
            switch (type) {
                case 0:
                    return;
                // The connect frame resends the cached user list. updateUserList sends it only if
                // the socket is already marked connected.
                case 1:
                    // 服务器发来连接请求
                    updateUserList(updateUserListCache);
                    return;
                case 2:
                    // "heartbeat"
                    mClient.send("2::");
                    return;
                case 3:
                    // "message"
                    break;
                case 4:
                    // "json"
                    break;
                case 5:
                    // "event"
                    // socket.io
                    String body = params[3];
                    try {
                        JSONObject jo = new JSONObject(body);
                        String command = jo.optString("name");
                        JSONArray args = jo.optJSONArray("args");
                        // The first element of args carries the payload for every command handled
                        // below.
                        JSONObject joTarget = args.optJSONObject(0);
                        switch (command) {

                            case "checkNewMsg":
                                // 收到消息提醒
                                String flag = joTarget.optString("flag"); // 1，有最新消息，0无最新消息

                                if ("1".equals(flag)) {
                                    // Passing 0 makes queryMessage pull from the saved
                                    // LAST_OFFSET.
                                    queryMessage(0);
                                }
                                break;
                            case "getNewChatMsg":
                                int total = joTarget.getInt("total"); // 服务端有多少数据
                                String automatic = joTarget.getString("client_flag"); // 手动还是自动
                                JSONArray messageJA = joTarget.getJSONArray("list");
                                int length = messageJA.length();
                                long init = context.getSharedPreferences("im_timestamp",
                                        Context.MODE_PRIVATE).getLong("LAST_OFFSET", 0);
                                // offset rises to the newest time among the messages accepted from
                                // this page.
                                long offset = init;

                                final ArrayList<SMessage> beans = new ArrayList<SMessage>();
                                for (int i = 0; i < length; i++) {
                                    JSONObject jo2 = messageJA.optJSONObject(i);
                                    if (jo2 != null) {
                                        SMessage bean = getModelForServer(jo2, userID);
                                        // A page loaded backward also brings what is stored already
                                        boolean isSave = saveMessage(bean) || automatic.startsWith("Reverse");
                                        if (isSave) {
                                            beans.add(bean);
                                            // For example, with init 100 and accepted times 120
                                            // and 90, offset ends at 120 and is saved. A lone 90
                                            // would leave it at 100, and nothing would be written.
                                            if (offset <= bean.time) {
                                                // 记录最新消息的时间作为拉取偏移量
                                                offset = bean.time;
                                            }
                                        }
                                    }
                                }

                                if (offset > init) {
                                    SharedPreferences preference = context
                                            .getSharedPreferences("im_timestamp",
                                                    Context.MODE_PRIVATE);
                                    Editor edit = preference.edit();
                                    edit.putLong("LAST_OFFSET", offset);
                                    edit.commit();
                                }

                                if (automatic.startsWith("Drive")) {
                                    // If the server holds more than this page, it pulls again from
                                    // the newest time just accepted.
                                    if (total > length) {
                                        queryMessage(offset);
                                    }

                                    for (final IMListener listener : fullListeners) {
                                        uiHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                listener.onReceiveMessage(beans, false, false);
                                            }
                                        });
                                    }

                                    // newsListeners hear only about non-empty batches, while full
                                    // listeners also receive empty ones.
                                    if (beans.size() > 0) {
                                        for (final IMListener listener : newsListeners) {
                                            uiHandler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    listener.onReceiveMessage(beans, false, false);
                                                }
                                            });
                                        }
                                    }

                                } else if (automatic.startsWith("Reverse")) {
                                    for (final IMListener listener : fullListeners) {
                                        uiHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                listener.onReceiveMessage(beans, false, true);
                                            }
                                        });
                                    }
                                }
                                break;
                            case "sendMsgCb":
                                String msgID = joTarget.optString("msg_id");
                                synchronized (deliverPool) {
                                    // The entry is removed under the lock, so each msg_id is
                                    // confirmed at most once.
                                    final SMessage bean = deliverPool.remove(msgID);
                                    if (bean != null) {
                                        // 更新自身的属性
                                        bean.remoteID = joTarget.optString("chat_id");
                                        bean.isOutgoing = true;
                                        bean.read = 1;
                                        saveMessage(bean);

                                        for (final DeliverListener listener : deliverListeners) {
                                            uiHandler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    listener.onFinish(bean);
                                                }
                                            });
                                        }
                                    }
                                }
                                break;
                            case "checkOnLine":
                                String r = joTarget.getString("flag");
                                // Flag "0" means the login succeeded. Any other value goes to the
                                // error listener, and the socket stays unmarked.
                                if ("0".equals(r)) {
                                    // 只有在socket.io的连接成功之后，才报出已连接，确保消息能够发送到服务端
                                    isConnect.set(true);

                                    // 一次性补全曾经的通信记录
                                    queryMessage(0);
                                } else {
                                    ErrorListener l = loginListener == null ? null : loginListener.get();
                                    if (l != null) {
                                        l.onLoginError();
                                    }
                                }
                                break;

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    // "ACK"
                    return;
                case 7:
                    // "Error"
                    return;
                default:
                    return;
            }

            // Only types 3, 4 and 5 reach this point. When the frame carries a message id, it is
            // acknowledged with "6:::" plus that id.
            String messageId = params[1];
            if (!"".equals(messageId)) {
                emit(String.format("6:::%s", messageId));
            }
        }

        @Override
        public void onMessage(byte[] data) {
        }

        @Override
        public void onDisconnect(int code, String reason) {
            // A connection replaced by a newer one leaves the newer one alone
            if (mClient != IMEngine.this.mClient) {
                return;
            }
            // cleanup() fails all pending sends, then RetryThread is woken to reconnect.
            cleanup();
            isConnect.set(false);

            retryLock.lock();
            try {
                serverCondition.signalAll();
            } finally {
                retryLock.unlock();
            }
        }

        @Override
        public void onError(Exception error) {
            error.printStackTrace();
            // Errors from a replaced connection are logged but change nothing. The current one is
            // cleaned up, and a retry is signalled just as on disconnect.
            if (mClient != IMEngine.this.mClient) {
                return;
            }
            cleanup();
            isConnect.set(false);

            retryLock.lock();
            try {
                serverCondition.signalAll();
            } finally {
                retryLock.unlock();
            }
        }

    }

    private class MessageThread extends Thread {

        @Override
        public void run() {
            // Loops for the life of the process, so mSendHandler stays usable after start().
            Looper.prepare();
            mSendHandler = new Handler(Looper.myLooper());
            Looper.loop();
        }
    }

    private void loadMore(String endTimestamp, String targetID, int limit) {
        JSONArray ja = new JSONArray();
        // No request is made without a userCode. When the socket is not connected the request is
        // dropped without any notice.
        if (!TextUtils.isEmpty(userCode)) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("end_offset", endTimestamp);
                jo.put("chat_tid", targetID);
                jo.put("limit", limit);
                // The "Reverse" flag routes the reply to the branch that delivers it to
                // fullListeners as older history.
                jo.put("client_flag", "Reverse");
                ja.put(jo);
                instance.send("requestChatMsg", ja, false);
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    private void queryMessage(String targetID) {
        JSONArray ja = new JSONArray();
        if (!TextUtils.isEmpty(userCode)) {
            try {
                JSONObject jo = new JSONObject();
                // Pulls up to 1000 messages for one contact. The reply is a Drive batch handled
                // like any other pull.
                jo.put("end_offset", 0);
                jo.put("chat_tid", targetID);
                jo.put("limit", 1000); // 最多拉一千
                jo.put("client_flag", "Drive");
                ja.put(jo);
                instance.send("requestChatMsg", ja, false);
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    private void queryMessage(long checkpoint) {
        JSONArray ja = new JSONArray();
        if (!TextUtils.isEmpty(userCode)) {
            try {
                // Any checkpoint below 1 falls back to the saved LAST_OFFSET, which is 0 after
                // end().
                if (checkpoint < 1) {
                    checkpoint = context.getSharedPreferences("im_timestamp", Context.MODE_PRIVATE)
                            .getLong("LAST_OFFSET", 0);
                }
                JSONObject jo = new JSONObject();
                jo.put("start_offset", checkpoint);
                jo.put("limit", "1000");
                jo.put("client_flag", "Drive");
                ja.put(jo);
                instance.send("requestChatMsg", ja, false);
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    private static class RetryThread extends Thread {

        /**
         * The server-side wait grows by one second per cycle, from 2 up to 20, then stays at 20.
         */
        private int mConnectPower = 2;

        boolean stop = false;

        @Override
        public void run() {
            while (!stop) {
                boolean isConnected = HttpUtil.isNetworkConnected(App.getContext());
                if (!isConnected) {
                    retryLock.lock();
                    try {
                        // While offline, it waits up to 10 seconds or until the connectivity
                        // receiver signals.
                        networkCondition.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        retryLock.unlock();
                    }
                } else {
                    retryLock.lock();
                    try {
                        // While online, it waits until a disconnect or error signals, or until the
                        // growing timeout runs out.
                        serverCondition.await((mConnectPower > 20 ? 20 : mConnectPower++),
                                TimeUnit.SECONDS);
                        // A fixed 3-second pause follows every online wait before any reconnect
                        // attempt.
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        retryLock.unlock();
                    }
                }

                // 尝试登陆
                if (!isConnect.get() && hasLogin.get()) {
                    // connect() runs on this thread, so the loop pauses during the HTTP lookup and
                    // handshake.
                    instance.connect();
                }
            }
        }

    }

}

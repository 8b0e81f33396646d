/*
 * Shows one system notification per chat partner for incoming IM messages, and cancels them.
 * imListener filters each received batch, passes the last message from someone else to
 * showMessageNotify, and queues the content of audio messages for download. A notification is
 * skipped when its sender is the conversation set through setTargetId. notifyIds keeps the
 * notification id given to each sender, so later messages from that sender replace its
 * notification.
 */
package com.jalnolio.b.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.jalnolio.b.R;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.model2.Buddy;
import com.jalnolio.b.view.activity.ChatActivity;
import com.jalnolio.common.im.IMEngine;
import com.jalnolio.common.im.SMessage;
import com.jalnolio.common.util.DownloadDispatcher;
import com.jalnolio.hive.util.App;

import java.util.ArrayList;
import java.util.HashMap;

public enum NotifyManager {

    INSTANCE;
    /**
     * Notification id counter, also shown as the notification number. It is incremented before
     * use, so the first sender gets id 2.
     */
    public int num = 1;
    /**
     * Id of the conversation now open; null or empty lets every sender notify.
     */
    private String targetId;
    /**
     * Maps a sender id to its notification id. Entries are never removed, so a cancelled sender
     * keeps its id.
     */
    private HashMap<String, Integer> notifyIds = new HashMap<>();

    private IMEngine.IMListener imListener = new IMEngine.IMListener() {
        @Override
        public void onReceiveMessage(ArrayList<SMessage> messages, boolean fromCache, boolean isLoadmore) {
            Account account = AccountManager.getInstance().getAccount();
            // Without a logged-in account id the batch cannot be filtered, so it is ignored.
            if (account == null || TextUtils.isEmpty(account.id)) {
                return;
            }

            ArrayList<SMessage> newMessages = new ArrayList<>();
            for (SMessage msg : messages) {
                // Messages whose targetID is the user's own account id are dropped here.
                if (msg != null && !account.id.equals(msg.targetID)) {
                    newMessages.add(msg);
                }
            }

            if (newMessages.size() > 0) {
                // The last of the filtered messages is shown, so never an own message.
                SMessage lastMessage = newMessages.get(newMessages.size() - 1);
                if (lastMessage != null) {
                    showMessageNotify(lastMessage);
                }

                // This iterates the full batch, not the filtered list, and runs only when at least
                // one message from someone else arrived.
                for (SMessage msg : messages) {
                    if (msg != null && msg.type == SMessage.Type.AUDIO) {
                        DownloadDispatcher.INSTANCE.add(msg.content);
                    }
                }
            }
        }
    };

    public void unRegisterOnIM() {
        // Cancelling also clears every notification the app has posted, not only the ones made
        // here.
        CC.unregisterIMListener(imListener);
        cancelAllNotify();
    }


    public void registerOnIM() {
        CC.registerIMListener(imListener);
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public void cancelById(String targetId) {
        int i;
        // An unknown sender maps to -1 and nothing is cancelled. The map entry stays, so that
        // sender's next message reuses the same id.
        if (notifyIds.get(targetId) == null) {
            i = -1;
        } else {
            i = notifyIds.get(targetId);
        }
        if (i != -1) {
            NotificationManager mNotificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(i);
        }
    }

    public void cancelAllNotify() {
        NotificationManager mNotificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    public void showMessageNotify(SMessage s) {
        if (isShowNotify(s.targetID))
            messageNotify(s);
    }

    // No notification for the conversation that is currently open
    private boolean isShowNotify(String targetId) {
        return TextUtils.isEmpty(this.targetId) || !this.targetId.equals(targetId);
    }

    private void messageNotify(SMessage sMessage) {
        Buddy buddy = CC.getBuddy(sMessage.targetID);
        // When no buddy is found for the sender, nothing is shown.
        if (null != buddy) {
            String text = "";
            // A type outside these three cases leaves the text empty.
            switch (sMessage.type) {
                case TEXT:
                    text = buddy.name + ":" + sMessage.content;
                    break;
                case AUDIO:
                    text = buddy.name + ":给你发送了一条[语音]";
                    break;
                case PICTURE:
                    text = buddy.name + ":给你发送了一张[图片]";
                    break;
            }

            Context context = App.getContext();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notify_icon).setContentTitle("新消息").setContentText(text);
            mBuilder.setTicker("新消息");
            mBuilder.setNumber(num);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            mBuilder.setAutoCancel(true);
            Intent resultIntent = new Intent(context, ChatActivity.class);
            resultIntent.putExtra("targetId", sMessage.targetID);
            resultIntent.putExtra("header", buddy.iconURL);
            resultIntent.putExtra("name", buddy.name);
            resultIntent.putExtra("tel", buddy.tel);
            // A request code per conversation gives each chat its own PendingIntent, so a tap
            // opens the chat of that notification.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, sMessage.targetID.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // One notification id per conversation
            int i;
            if (notifyIds.get(sMessage.targetID) == null) {
                // Example: with num at 1 the first sender gets 2 and the next new sender gets 3;
                // later messages from the first sender reuse 2 and replace its notification.
                i = ++num;
            } else {
                i = notifyIds.get(sMessage.targetID);
            }
            mNotificationManager.notify(i, mBuilder.build());
            notifyIds.put(sMessage.targetID, i);
        }
    }


}

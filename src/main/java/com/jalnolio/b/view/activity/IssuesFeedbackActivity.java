/*
 * A chat-style feedback screen: the user's messages go out through CC.feedback, and each reply
 * shows as an incoming bubble. One in-memory messages list is shared by the history loader, the
 * send button and the reply Listener. After each change the adapter is given the whole list plus
 * the account's avatar URL. History is read from the local database under the current account
 * name; when there is none, a prompt message is shown and stored. A sent message is saved to the
 * database only after a reply arrives. On failure the same Message object is marked as errored in
 * place.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.manager.db.DBAccessHelper;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.model.Message;
import com.jalnolio.b.view.adapter.IssuesFeedbackAdapter;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class IssuesFeedbackActivity extends BaseActivity {

    private ListView lvChat;
    private ImageView mGoBack;
    private EditText etMessage;
    private Button mSendMsg;
    private IssuesFeedbackAdapter adapter;


    private ArrayList<Message> messages;
    private Handler handler;

    /**
     * account may be null, in which case the adapter receives an empty avatar URL.
     */
    private Account account;

    public static void showActivity(Context aty) {
        Intent it = new Intent(aty, IssuesFeedbackActivity.class);
        aty.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        mGoBack = (ImageView) findViewById(R.id.tv_go_back);
        lvChat = (ListView) findViewById(R.id.lvChat);
        etMessage = (EditText) findViewById(R.id.etMessage);
        mSendMsg = (Button) findViewById(R.id.btn_send_msg);
    }

    @Override
    public void initListener() {

        mGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed, so input made only of spaces counts as empty and is
                // rejected with a toast.
                String text = etMessage.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    ToastUtil.showLongToast(IssuesFeedbackActivity.this, "内容不能为空");
                } else {
                    // The input is cleared as soon as the message is queued, before the request
                    // finishes.
                    etMessage.setText("");
                    final Message info = new Message();
                    info.sendState = Message.SendState.SENDING;
                    info.face = Message.Face.OUTGOING;
                    info.contentType = Message.ContentType.TEXT;
                    info.content = text;
                    info.sentTime = System.currentTimeMillis();
                    // The Message starts as SENDING. The Listener keeps this same object, so a
                    // later state change shows on the next redraw without searching the list.
                    messages.add(info);
                    CC.feedback(new Listener(info), text);
                    adapter.setList(messages, account != null ? account.picurl : "");
                    smoothToBottom();
                }
            }
        });

        // This watcher only warns: once the text reaches 100 characters, every further edit shows
        // the toast again, and nothing here stops the text from growing.
        etMessage.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= 100) {
                    ToastUtil.showLongToast(IssuesFeedbackActivity.this, "字数不能超过100字");
                }
            }
        });
    }

    @Override
    public void initData() {
        account = AccountManager.getInstance().getAccount();
        handler = new Handler();
        adapter = new IssuesFeedbackAdapter(this);
        lvChat.setAdapter(adapter);
        messages = new ArrayList<Message>();
        // initMessage appends to messages, so the list must be created first.
        initMessage();
        adapter.setList(messages, account != null ? account.picurl : "");
    }

    private void initMessage() {
        ArrayList<Message> data = DBAccessHelper.getInstance(App.getContext()).getFeedbacksFromDB(AccountManager.getInstance().getAccountName());
        // A null history and an empty history are handled alike: both seed the prompt message.
        if (data != null && data.size() > 0) {
            messages.addAll(data);
        } else {
            Message info = new Message();
            info.sendState = Message.SendState.SEND_DEFAULT;
            info.face = Message.Face.INCOMING;
            info.contentType = Message.ContentType.TEXT;
            info.content = getString(R.string.feedback_and_suggestion_prompt_msg);
            info.sentTime = System.currentTimeMillis();
            messages.add(info);
            // The prompt is stored with flag 1, the same flag used for replies. On the next open,
            // history is therefore non-empty and the prompt is not seeded again.
            DBAccessHelper.getInstance(App.getContext()).insertIssueFeedback(info.content, 1, info.sentTime, AccountManager.getInstance().getAccountName());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "wtfk");
        // Scrolling in onResume also covers the first display, after initData has filled the list.
        smoothToBottom();
    }

    /**
     * One Listener is created per send. It ties the reply or error back to the outgoing Message it
     * was created with.
     */
    class Listener implements SimpleListener<String> {
        Message sendMessage;

        Listener(Message sendMessage) {
            this.sendMessage = sendMessage;
        }

        @Override
        public void onFinish(String data) {
            Message info = new Message();
            info.face = Message.Face.INCOMING;
            info.contentType = Message.ContentType.TEXT;
            info.content = data;
            info.sentTime = System.currentTimeMillis();
            messages.add(info);
            // A successful send returns the message to SEND_DEFAULT, the same state as messages
            // loaded from history.
            sendMessage.sendState = Message.SendState.SEND_DEFAULT;
            adapter.setList(messages, account != null ? account.picurl : "");
            smoothToBottom();
            // The sent text is stored with flag 0 and the reply with flag 1, both under the
            // current account name. A send that fails is never written, so it is missing after the
            // screen is reopened.
            DBAccessHelper.getInstance(App.getContext()).insertIssueFeedback(sendMessage.content, 0, info.sentTime, AccountManager.getInstance().getAccountName());
            DBAccessHelper.getInstance(App.getContext()).insertIssueFeedback(data, 1, System.currentTimeMillis(), AccountManager.getInstance().getAccountName());
        }

        @Override
        public void onError(String message) {
            sendMessage.sendState = Message.SendState.SEND_ERROR;
            if (adapter != null) {
                // The list itself is unchanged and only the message's state has changed, so a
                // notify is enough to redraw the error state.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void smoothToBottom() {
        // The scroll runs 100 ms later through the Handler, giving the list time to lay out rows
        // the adapter has just received.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lvChat.setSelection(lvChat.getBottom());
            }
        }, 100);
    }
}

/*
 * Lets the user edit the nickname of the cached Account. initData prefills the field, and Save
 * sends the text through CC.changeUsername. On success the new name is written into the cached
 * Account through AccountManager.update and the screen closes. On error the message is shown and
 * the screen stays open.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model.Account;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.ToastUtil;

public class ModifyNickNameActivity extends BaseActivity {

    private EditText etNickName;
    private Button btnSave;
    private ImageView ivBack;

    public static void start(Context context) {
        Intent starter = new Intent(context, ModifyNickNameActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nick_name);
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        etNickName = (EditText) findViewById(R.id.etNickName);
        btnSave = (Button) findViewById(R.id.btnSave);
        ivBack = (ImageView) findViewById(R.id.ivBack);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes first, then hides the soft keyboard that is still attached to this
                // activity's window.
                finish();
                AndroidUtil.hideSoftInput(ModifyNickNameActivity.this);
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is not trimmed, so only an empty field is rejected and a name made only
                // of spaces is sent.
                final String newName = etNickName.getText().toString();
                if (TextUtils.isEmpty(newName)) {
                    ToastUtil.showLongToast(App.getContext(), R.string.input_nick_name);
                } else {
                    CC.changeUsername(newName, new SimpleListener<String>() {
                        @Override
                        public void onFinish(String msg) {
                            // A non-empty message from the callback is shown even when the change
                            // succeeds.
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtil.showLongToast(App.getContext(), msg);
                            }
                            // The cached Account is changed in place and saved, so later reads
                            // through AccountManager see the new name. If there is no cached
                            // account, the screen still closes.
                            Account account = AccountManager.getInstance().getAccount();
                            if (account != null) {
                                account.name = newName;
                                AccountManager.getInstance().update(account);
                            }
                            finish();
                        }

                        @Override
                        public void onError(String msg) {
                            // On error the screen stays open with the typed name, so the user can
                            // retry.
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtil.showLongToast(App.getContext(), msg);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void initData() {
        Account account = AccountManager.getInstance().getAccount();
        // Prefills only a non-empty name and puts the cursor after it, so the user can keep typing
        // or delete from the end.
        if (account != null && !TextUtils.isEmpty(account.name)) {
            etNickName.setText(account.name);
            etNickName.setSelection(account.name.length());
        }
    }
}

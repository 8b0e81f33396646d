/*
 * Collects an account name and password, checks them on the device, and sends them to
 * AccountManager.login while a progress dialog is shown. On success it saves the name, may open
 * TabActivity with the launch flag, and closes itself. onCreate binds the views, then wires the
 * click handlers, then reads the launch flag, prefills the last saved name and creates the
 * progress bar that the login handler shows later. App.setIsLoginPage stays true from onCreate
 * until onDestroy. When AutoResizeLayout reports the soft keyboard, a post to the main thread
 * scrolls the form so the login button stays in view.
 */
package com.jalnolio.b.view.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.IntentCompat;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model.Account;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.AutoResizeLayout;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.ToastUtil;
import com.sunny.HttpUtil;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends BaseActivity {

    private ImageView ivBack;
    private ImageView ivEye;
    /**
     * The last account name saved by AccountManager, used here only to prefill the name field.
     */
    private String lastAccountName;
    private LinearLayout llEye;
    private EditText mAccountName;
    private Handler mHandler;
    private AutoResizeLayout mLayoutMain;
    private Button mLogin;
    private ScrollView mLoginLayout;
    private EditText mPassword;
    private NiftyProgressBar mProgressbar;
    private TextView tvRecoverPassword;
    private TextView tvRegister;
    /**
     * Starts true to match the pressed eye icon set in initWidget. The eye handler flips it and
     * picks the transformation from its new value, so the first tap masks the password.
     */
    private boolean isShowPassword = true;
    /**
     * Read from the "flag" extra in initData, with 1 as the default. After a successful login, a
     * value of 0 or more is passed on to TabActivity, and a negative value just closes this
     * screen.
     */
    private int flag = 1;
    /**
     * The scroll target cached by mScrollToBottom; 0 means it has not been measured yet.
     */
    int positionY = 0;

    // Scrolls the form so the login button stays visible above the soft keyboard
    private final Runnable mScrollToBottom = new Runnable() {
        @Override
        public void run() {
            // Measured only once, on the first keyboard report, and every later run reuses it. For
            // example, a button whose top is at screen y 900 gives positionY 780, so each run
            // scrolls to 780.
            if (positionY == 0) {
                positionY = getAbsoluteY() - 120;
            }
            mLoginLayout.scrollTo(0, positionY);
        }
    };

    public static void showActivity(Context aty) {
        Intent it = new Intent(aty, LoginActivity.class);
        aty.startActivity(it);
    }

    /**
     * Passes f as the "flag" extra that initData reads to decide where to go after login. For
     * example, -1 makes a successful login simply return to the caller.
     */
    public static void showActivity(Context aty, int f) {
        Intent it = new Intent(aty, LoginActivity.class);
        it.putExtra("flag", f);
        aty.startActivity(it);
    }

    /**
     * makeRestartActivityTask sets FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK, so the
     * current task is cleared and this screen becomes its new root. No flag extra is added, so
     * flag stays at 1.
     */
    public static void showActivityWithFlagClearTask(Context aty) {
        Intent intentToBeNewRoot = new Intent(aty, LoginActivity.class);
        ComponentName cn = intentToBeNewRoot.getComponent();
        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
        aty.startActivity(mainIntent);
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if a LoginActivity is already in the back stack, the
     * activities above it are finished rather than a second login screen being stacked on top.
     */
    public static void showActivityWithFlagClearTop(Context aty) {
        Intent it = new Intent(aty, LoginActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        aty.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initWidget();
        initListener();
        initData();
        // Sets the shared login-page state in App; onDestroy resets it to false.
        App.setIsLoginPage(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs an analytics event each time the screen comes to the foreground.
        MobclickAgent.onEvent(this, "dl");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.setIsLoginPage(false);
    }

    @Override
    public void initWidget() {
        mAccountName = (EditText) findViewById(R.id.tv_account_name);
        mPassword = (EditText) findViewById(R.id.et_account_pwd);
        mLogin = (Button) findViewById(R.id.btn_login);
        tvRecoverPassword = (TextView) findViewById(R.id.tvRecoverPassword);
        mLoginLayout = (ScrollView) findViewById(R.id.login);
        mLayoutMain = (AutoResizeLayout) findViewById(R.id.layout_out);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivEye = (ImageView) findViewById(R.id.ivEye);
        llEye = (LinearLayout) findViewById(R.id.llEye);
        ivEye.setBackgroundResource(R.drawable.ic_eye_press);
        tvRegister = (TextView) findViewById(R.id.tvRegister);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.start(LoginActivity.this);
            }
        });
        tvRecoverPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the recovery screen only when checkClick returns false for this view id
                // with a 700 ms window.
                if (!AndroidUtil.checkClick(view.getId(), 700L)) {
                    RecoverPasswordActivity.showActivity(LoginActivity.this);
                }
            }
        });
        llEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowPassword = !isShowPassword;
                if (isShowPassword) {
                    ivEye.setBackgroundResource(R.drawable.ic_eye_press);
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    ivEye.setBackgroundResource(R.drawable.ic_eye_normal);
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of any text already typed.
                if (!TextUtils.isEmpty(mPassword.getText())) {
                    mPassword.setSelection(mPassword.getText().length());
                }
            }
        });
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are trimmed, so a name or password made only of spaces fails the
                // empty checks below. The checks run in the order name, password, network, and the
                // first one that fails shows a toast and stops.
                final String accountName = mAccountName.getText().toString().trim();
                String password = mPassword.getText().toString().trim();
                if (TextUtils.isEmpty(accountName)) {
                    ToastUtil.showLongToast(LoginActivity.this, R.string.input_phone_number);
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    ToastUtil.showLongToast(LoginActivity.this, R.string.input_password);
                    return;
                }
                if (!HttpUtil.isNetworkConnected(getApplicationContext())) {
                    ToastUtil.showLongToast(LoginActivity.this, R.string.check_network_error);
                    return;
                }
                // The progress bar is created in initData, which onCreate runs before any click
                // can arrive.
                mProgressbar.show();
                // Only the result of CC.encodePassword on the trimmed password is passed to login,
                // not the text as typed.
                AccountManager.getInstance().login(accountName, CC.encodePassword(password), new SimpleListener<Account>() {
                    @Override
                    public void onFinish(Account account) {
                        mProgressbar.dismiss();
                        // Saving the name lets initData prefill it the next time this screen
                        // opens.
                        AccountManager.getInstance().saveAccountName(accountName);
                        if (flag >= 0) {
                            TabActivity.showActivity(LoginActivity.this, flag);
                        }
                        LoginActivity.this.finish();
                    }

                    @Override
                    public void onError(String message) {
                        // On failure the screen stays open with its input. An empty message just
                        // dismisses the dialog, with no toast.
                        mProgressbar.dismiss();
                        if (!TextUtils.isEmpty(message)) {
                            ToastUtil.showLongToast(LoginActivity.this, message);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void initData() {
        // When the extra is missing the value is 1, so a plain showActivity launch leads to
        // TabActivity with 1 after login.
        flag = getIntent().getIntExtra("flag", 1);
        lastAccountName = AccountManager.getInstance().getAccountName();
        if (!TextUtils.isEmpty(lastAccountName)) {
            mAccountName.setText(lastAccountName);
            mPassword.requestFocus();
        }
        // Tied to the main looper, so the scroll posted from the keyboard callback runs later on
        // the UI thread, after that callback has returned.
        mHandler = new Handler(Looper.getMainLooper());
        lastAccountName = AccountManager.getInstance().getAccountName();
        if (!TextUtils.isEmpty(lastAccountName)) {
            mAccountName.setText(lastAccountName);
            mPassword.requestFocus();
        }
        mLayoutMain.setAlterCallback(new AutoResizeLayout.SoftAlterCallback() {
            @Override
            public void softAltered(Boolean issoftAltered) {
                if (issoftAltered) {
                    mHandler.post(mScrollToBottom);
                }
            }
        });
        mProgressbar = NiftyProgressBar.newInstance(this).withMessage(getString(R.string.progress_bar_loging_text));
    }

    /**
     * Returns the top edge of the login button in screen coordinates, which is index 1 of
     * getLocationOnScreen. mScrollToBottom subtracts 120 from this value.
     */
    private int getAbsoluteY() {
        int[] position = new int[2];
        mLogin.getLocationOnScreen(position);
        return position[1];
    }
}

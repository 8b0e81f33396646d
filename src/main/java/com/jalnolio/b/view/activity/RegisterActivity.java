/*
 * Drives phone-number registration through a single click handler: the account, captcha and
 * password fields are read on every click, and the view id picks the action. The captcha button
 * asks CC to send a code, then starts a countdown on success. When the countdown ends, onFinish
 * restores the button, with the label depending on whether the last send succeeded. The register
 * button checks the fields and the agreement flag in order, then passes the encoded password to
 * CC.register and opens TabActivity on success. onCreate must run initWidget, initData and
 * initListener in that order because each one uses objects the previous one creates.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model.Account;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.CountDownButtonHelper;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.ToastUtil;
import com.sunny.HttpUtil;

public class RegisterActivity extends BaseActivity implements
        View.OnClickListener, CountDownButtonHelper.OnFinishListener {
    private EditText etAccount, etPassword, etCaptcha;
    private Button btnCaptcha, btnRegister;
    private ImageView ivBack, ivCheck, ivEye;
    private TextView tvServiceItem;
    private LinearLayout llEye;

    private NiftyProgressBar mProgressbar;
    private CountDownButtonHelper mCountDownButtonHelper;
    /**
     * Set by the send-code callbacks and read only when the countdown finishes, to choose between
     * the retry label and the first-send label.
     */
    private boolean isSendCaptchaSuccess = false;
    /**
     * Starts true to match the ic_checked background set in initWidget; registration is refused
     * while it is false.
     */
    private boolean isChecked = true;
    /**
     * Starts true to match the ic_eye_press icon set in initWidget, so the first eye click
     * switches to the masked state.
     */
    private boolean isShowPassword = true;

    public static void start(Context context) {
        Intent starter = new Intent(context, RegisterActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        etAccount = (EditText) findViewById(R.id.etAccount);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etCaptcha = (EditText) findViewById(R.id.etCaptcha);
        ivEye = (ImageView) findViewById(R.id.ivEye);
        btnCaptcha = (Button) findViewById(R.id.btnCaptcha);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivCheck = (ImageView) findViewById(R.id.ivCheck);
        llEye = (LinearLayout) findViewById(R.id.llEye);

        // Sets the starting icons to agree with the initial values of isChecked and
        // isShowPassword.
        ivCheck.setBackgroundResource(R.drawable.ic_checked);
        ivEye= (ImageView) findViewById(R.id.ivEye);
        ivEye.setBackgroundResource(R.drawable.ic_eye_press);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        tvServiceItem = (TextView) findViewById(R.id.tvServiceItem);
    }

    @Override
    public void initListener() {
        btnCaptcha.setOnClickListener(this);
        ivCheck.setOnClickListener(this);
        // Needs mCountDownButtonHelper, which initData creates, so initData must run before this
        // method or this line would fail on a null helper.
        mCountDownButtonHelper.setOnFinishListener(this);
        llEye.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        tvServiceItem.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Binds the helper to btnCaptcha, which initWidget must already have found; passes 60 and
        // 1 to the helper along with the suffix text and the retry label.
        mCountDownButtonHelper = new CountDownButtonHelper(btnCaptcha, "", "秒", getString(R.string.btn_get_captcha_again_text), 60, 1);
    }

    @Override
    public void onClick(View v) {
        // Declared final because the register callback captures sAccount after this method
        // returns; all three values are read on every click, whatever the view.
        final String sAccount = etAccount.getText().toString();
        final String sPassword = etPassword.getText().toString();
        String sCaptcha = etCaptcha.getText().toString();

        switch (v.getId()) {
            case R.id.ivBack:
                AndroidUtil.hideSoftInput(this);
                finish();
                break;
            case R.id.llEye:
                // Flips the flag first, so the branch applies the new state: true shows plain
                // text, false masks the text with dots.
                isShowPassword = !isShowPassword;
                if (isShowPassword) {
                    ivEye.setBackgroundResource(R.drawable.ic_eye_press);
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    ivEye.setBackgroundResource(R.drawable.ic_eye_normal);
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // Moves the cursor to the end of the text after the transformation changes;
                // skipped when the field is empty.
                if (!TextUtils.isEmpty(etPassword.getText())) {
                    etPassword.setSelection(etPassword.getText().length());
                }
                break;
            case R.id.btnCaptcha:
                // Returns before any request when the account field is empty or there is no
                // network, so no progress bar is shown and the countdown does not start.
                if (TextUtils.isEmpty(sAccount)) {
                    ToastUtil.showLongToast(App.getContext(), R.string.input_phone_number);
                    return;
                }

                if (!HttpUtil.isNetworkConnected(getApplicationContext())) {
                    ToastUtil.showLongToast(App.getContext(), R.string.check_network_error);
                    return;
                }

                mProgressbar = NiftyProgressBar.newInstance(this).withMessage(getString(R.string.sending_text));
                mProgressbar.show();
                CC.sendVerifyCode(sAccount, new SimpleListener<String>() {
                    @Override
                    public void onFinish(String message) {
                        // Recorded before the countdown starts, so onFinish later shows the retry
                        // label instead of the first-send label.
                        isSendCaptchaSuccess = true;
                        if (mProgressbar != null) {
                            mProgressbar.dismiss();
                            mProgressbar.cancel();
                        }

                        if (!TextUtils.isEmpty(message)) {
                            ToastUtil.showLongToast(App.getContext(), message);
                        }

                        // Posts the countdown start and the grey styling to the UI thread, so they
                        // run there whichever thread delivers this callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCountDownButtonHelper.start();
                                btnCaptcha.setBackgroundColor(getResources().getColor(R.color.gray));
                                btnCaptcha.setTextColor(getResources().getColor(R.color.common_gray));
                            }
                        });

                    }

                    @Override
                    public void onError(String message) {
                        // A failed send leaves the button clickable and starts no countdown; the
                        // flag only affects the label if a later countdown finishes.
                        isSendCaptchaSuccess = false;
                        if (mProgressbar != null) {
                            mProgressbar.dismiss();
                            mProgressbar.cancel();
                        }
                        if (!TextUtils.isEmpty(message)) {
                            ToastUtil.showLongToast(App.getContext(), message);
                        }
                    }
                });

                break;
            case R.id.ivCheck:
                isChecked = !isChecked;
                if (isChecked) {
                    ivCheck.setBackgroundResource(R.drawable.ic_checked);
                } else {
                    ivCheck.setBackgroundResource(R.drawable.ic_unchecked);
                }
                break;

            case R.id.tvServiceItem:
                WebActivity.showActivity(this, "http://api.service.example/Home/Apply/license.html", "服务协议");
                break;

            case R.id.btnRegister:
                 // Checks run in order: account, captcha, password, then agreement. Only the first
                 // failure is shown. For example, an empty captcha with an empty password reports
                 // only the captcha.
                 if (TextUtils.isEmpty(sAccount)) {
                    ToastUtil.showLongToast(App.getContext(), R.string.phone_number_is_empty);

                    return;
                } else if (TextUtils.isEmpty(sCaptcha)) {
                    ToastUtil.showLongToast(App.getContext(), R.string.captcha_is_empty);

                    return;
                } else if (TextUtils.isEmpty(sPassword)) {
                    ToastUtil.showLongToast(App.getContext(), R.string.password_is_empty);

                    return;
                } else if (!isChecked) {
                    ToastUtil.showLongToast(App.getContext(), R.string.service_item_disagree);

                    return;
                }

                mProgressbar = NiftyProgressBar.newInstance(this).withMessage(getString(R.string.registering_text));
                mProgressbar.show();

                // Only the output of CC.encodePassword is passed to CC.register; the typed
                // password is not passed.
                String encodePwd = CC.encodePassword(sPassword);
                CC.register(sAccount, encodePwd, sCaptcha, new SimpleListener<Account>() {
                    @Override
                    public void onFinish(Account account) {
                        mProgressbar.dismiss();

                        // On success, stores the account name and opens TabActivity with index 0.
                        AccountManager.getInstance().saveAccountName(sAccount);
                        TabActivity.showActivity(RegisterActivity.this, 0);
                    }

                    @Override
                    public void onError(String message) {
                        mProgressbar.dismiss();

                        if (!TextUtils.isEmpty(message)) {
                            ToastUtil.showLongToast(App.getContext(), message);
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    @Override
    public void onFinish() {
        // Called by the countdown helper when it finishes. The label depends on the result of the
        // last send, and the selector background and colour list replace the grey styling set when
        // the countdown started.
        if (isSendCaptchaSuccess) {
            btnCaptcha.setText(R.string.btn_get_captcha_again_text);
        } else {
            btnCaptcha.setText(R.string.btn_send_captcha_text);
        }
        btnCaptcha.setBackgroundResource(R.drawable.btn_get_captcha_selector);
        ColorStateList csl = getResources().getColorStateList(R.color.white_red_text_color);
        btnCaptcha.setTextColor(csl);
    }
}

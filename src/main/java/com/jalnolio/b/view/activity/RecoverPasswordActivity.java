/*
 * Runs the forgotten-password screen: the user enters an account phone number, requests a
 * verification code, then submits that code with a new password. Every control's click goes to one
 * onClick switch. It checks the inputs and the network before each AccountManager request and
 * shows a progress dialog until the request's listener reports back. A successful code request
 * starts a CountDownButtonHelper that grays the code button. When the countdown ends, onFinish()
 * restores the button and picks its label from isSendCaptchaSuccess, which the request listeners
 * write. A successful reset moves on to LoginActivity.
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

import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.CountDownButtonHelper;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.ToastUtil;
import com.sunny.HttpUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 忘记密码界面
 */
public class RecoverPasswordActivity extends BaseActivity implements
		View.OnClickListener ,CountDownButtonHelper.OnFinishListener{

	// 返回上个activity
	private ImageView mGoBack;
	private Button mRecoverPassword;
	private Button mCaptchaBtn;
	private EditText mAccountNameEdit, mCaptchaEdit;
    private EditText etPassword;
	private NiftyProgressBar mProgressbar;
	private CountDownButtonHelper mCountDownButtonHelper;
	/**
	 * Set by the latest code request's listener and read only when the countdown ends, to choose
	 * between the send-again and send labels.
	 */
	private boolean isSendCaptchaSuccess = false;
    /**
     * Starts true to match the pressed eye icon set in initWidget; each tap on llEye flips it.
     */
    private boolean isShowPassword = true;
    private LinearLayout llEye;
    private ImageView ivEye;

	/**
	 * Starts the screen with a plain intent carrying no extras or flags.
	 */
	public static void showActivity(Context context) {
		Intent intent = new Intent(context, RecoverPasswordActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recover_password);

		// Order matters here. initData builds the countdown helper from mCaptchaBtn, found in
		// initWidget, and initListener registers on that helper, so swapping these calls would hit
		// a null field.
		initWidget();
		initData();
		initListener();
	}

	@Override
	public void initWidget() {
		mGoBack = (ImageView) findViewById(R.id.tv_go_back);
		mRecoverPassword = (Button) findViewById(R.id.btn_recover_password);
		mCaptchaBtn = (Button) findViewById(R.id.btn_send_captcha);
		mAccountNameEdit = (EditText) findViewById(R.id.edit_account_name);
		mCaptchaEdit = (EditText) findViewById(R.id.edit_captcha);
        etPassword = (EditText) findViewById(R.id.etPassword);
        llEye = (LinearLayout) findViewById(R.id.llEye);
        ivEye = (ImageView) findViewById(R.id.ivEye);
        ivEye.setBackgroundResource(R.drawable.ic_eye_press);
	}

	@Override
	public void initListener() {
		mGoBack.setOnClickListener(this);
		mRecoverPassword.setOnClickListener(this);
		mCaptchaBtn.setOnClickListener(this);
        llEye.setOnClickListener(this);
		mCountDownButtonHelper.setOnFinishListener(this);
	}

	@Override
	public void initData() {
		// The helper drives mCaptchaBtn's text while counting; its finish callback is this
		// activity's onFinish(), registered in initListener.
		mCountDownButtonHelper = new CountDownButtonHelper(mCaptchaBtn,
				"", "秒", getString(R.string.btn_get_captcha_again_text),
				60, 1);
		// One progress dialog is reused for both the code request and the password reset.
		mProgressbar = NiftyProgressBar.newInstance(this).withMessage(getString(R.string.sending_text));
	}

	@Override
	public void onClick(View v) {
		// Read on every click, including back and eye taps, because both request branches need it.
		String mAccountNameText = mAccountNameEdit.getText().toString().trim();
		switch (v.getId()) {
		case R.id.tv_go_back:
			finish();
			break;
        case R.id.llEye:
            // Tracing from the start: the first tap sets the flag to false, so the normal icon
            // shows and the text is masked; the next tap shows the text again with the pressed
            // icon.
            isShowPassword = !isShowPassword;
            if (isShowPassword) {
                ivEye.setBackgroundResource(R.drawable.ic_eye_press);
                etPassword.setTransformationMethod(HideReturnsTransformationMethod
                        .getInstance());
            } else {
                ivEye.setBackgroundResource(R.drawable.ic_eye_normal);
                etPassword.setTransformationMethod(PasswordTransformationMethod
                        .getInstance());
            }
            // Puts the cursor back at the end of the text after the transformation change; the
            // guard skips this when the field is empty.
            if (!TextUtils.isEmpty(etPassword.getText())) {
                etPassword.setSelection(etPassword.getText().length());
            }
            break;
		case R.id.btn_send_captcha:
			// Both checks return before the dialog is shown, so a failed precheck never leaves a
			// dialog open.
			if (TextUtils.isEmpty(mAccountNameText)) {
				ToastUtil.showLongToast(this, R.string.input_phone_number);
				return;
			}
			if(!HttpUtil.isNetworkConnected(getApplicationContext())){
				ToastUtil.showLongToast(this, R.string.check_network_error);
				return;
			}
			mProgressbar.show();
			AccountManager.getInstance().sendVerification(mAccountNameText,
					new SimpleListener<String>(){

                        @Override
                        public void onFinish(String message) {
                            isSendCaptchaSuccess = true;
                            if (mProgressbar != null) {
                                mProgressbar.dismiss();
                                mProgressbar.cancel();
                            }
                            if (!TextUtils.isEmpty(message)) {
                                ToastUtil.showLongToast(RecoverPasswordActivity.this, message);
                            }
                            // The countdown start and the recoloring go through runOnUiThread
                            // because they change views. The gray look stays until the helper
                            // calls onFinish().
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mCountDownButtonHelper.start();
                                    mCaptchaBtn.setBackgroundColor(getResources()
                                            .getColor(R.color.gray));
                                    mCaptchaBtn.setTextColor(getResources().getColor(R.color.common_gray));
                                }
                            });
                        }


                        @Override
                        public void onError(String msg) {
                            // Clearing the flag means a countdown still running from an earlier
                            // success will end with the plain send label.
                            isSendCaptchaSuccess = false;
                            if (mProgressbar != null) {
                                mProgressbar.dismiss();
                                mProgressbar.cancel();
                            }
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtil.showLongToast(RecoverPasswordActivity.this, msg);
                            }
                        }
			});

			break;

		case R.id.btn_recover_password:
			String mCaptchaText = mCaptchaEdit.getText().toString().trim();
            String sPassword = etPassword.getText().toString().trim();
			// 判断手机帐号 验证码 新密码是否合法
			if (TextUtils.isEmpty(mAccountNameText)) {
				ToastUtil.showLongToast(this, R.string.input_phone_number);
				return;
			} else if (TextUtils.isEmpty(mCaptchaText)) {
				ToastUtil.showLongToast(this, R.string.input_captcha);
				return;
            } else if (TextUtils.isEmpty(sPassword)) {
                ToastUtil.showLongToast(App.getContext(), R.string.input_new_password_please);
                return;
			}else if(!HttpUtil.isNetworkConnected(getApplicationContext())){
				ToastUtil.showLongToast(this, R.string.check_network_error);
				return;
			}

			mProgressbar.show();
			AccountManager.getInstance().setPassword(mAccountNameText,
					mCaptchaText, CC.encodePassword(sPassword),
                    new SimpleListener<String>() {

                        @Override
                        public void onFinish(String result) {
                            mProgressbar.dismiss();
                            // The success toast needs a non-empty result, but the hand-off to
                            // LoginActivity happens either way.
                            if(!TextUtils.isEmpty(result)){
                                ToastUtil.showLongToast(App.getContext(), R.string.save_success_prompt);
                            }
                            LoginActivity.showActivityWithFlagClearTask(RecoverPasswordActivity.this);
                        }


                        @Override
                        public void onError(String msg) {
                            // On error the user stays on this screen with the entered values kept,
                            // so they can correct them and submit again.
                            mProgressbar.dismiss();
                            if(!TextUtils.isEmpty(msg)){
                                ToastUtil.showLongToast(App.getContext(), msg);
                            }
                        }
			});

			break;
		}

	}

	/**
	 * Countdown end: restores the selector background and the red/white text color list, undoing
	 * the gray set when the countdown started. The label depends on whether the most recent code
	 * request succeeded.
	 */
	@Override
	public void onFinish() {
		if (isSendCaptchaSuccess) {
			mCaptchaBtn.setText(R.string.btn_send_again_captcha_text);
		} else {
			mCaptchaBtn.setText(R.string.btn_send_captcha_text);
		}
		mCaptchaBtn.setBackgroundResource(R.drawable.btn_forget_pwd_selector);
		ColorStateList csl = getResources().getColorStateList(
				R.color.red_white_text_color);
		mCaptchaBtn.setTextColor(csl);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Reports an analytics event each time the screen comes to the foreground, not only when
        // it is first created.
        MobclickAgent.onEvent(RecoverPasswordActivity.this, "zhmm");
    }


}

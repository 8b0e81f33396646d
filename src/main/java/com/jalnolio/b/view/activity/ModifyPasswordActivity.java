/*
 * Changes the account password. The first field is checked as the old password and the second as
 * the new one, and each field has its own show/hide eye toggle. Save requires a non-empty old
 * password and a new password of 6 to 18 characters, then passes both through CC.encodePassword to
 * AccountManager.modify while a progress dialog is shown. Success shows a toast and closes the
 * screen; failure dismisses the dialog, shows any message and keeps the screen open.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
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
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class ModifyPasswordActivity extends BaseActivity {

    private EditText mFirstInputPassword;
    private EditText mSecondInputPassword;
    private Button mSaveBtn;
    private ImageView mGoBackBtn;

    /**
     * Both start true to match the pressed eye icons set in initWidget. Each eye handler flips
     * only its own flag and changes only its own field.
     */
    private boolean isShowFirst = true;
    private boolean isShowSecond = true;
    private ImageView ivEyeAgain;
    private ImageView ivEye;
    private LinearLayout llEye;
    private LinearLayout llEyeAgain;

    private NiftyProgressBar mProgressbar;

    /**
     * Passes tel and code as the extras "recover_password_tel" and "recover_password_code".
     */
    public static void showActivity(Context aty, String tel, String code) {
        Intent it = new Intent(aty, ModifyPasswordActivity.class);
        it.putExtra("recover_password_tel", tel);
        it.putExtra("recover_password_code", code);
        aty.startActivity(it);
    }

    public static void showActivity(Context aty) {
        Intent it = new Intent(aty, ModifyPasswordActivity.class);
        aty.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initWidget runs before initListener, so the progress bar that the save handler shows
        // already exists.
        setContentView(R.layout.activity_modify_password);
        initWidget();
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs an analytics event each time the screen comes to the foreground.
        MobclickAgent.onEvent(this, "zhmm2");
    }

    @Override
    public void initWidget() {
        mGoBackBtn = (ImageView) findViewById(R.id.tv_go_back);
        mFirstInputPassword = (EditText) findViewById(R.id.first_password_edit);
        mSecondInputPassword = (EditText) findViewById(R.id.second_password_edit);
        mSaveBtn = (Button) findViewById(R.id.btn_save_password);
        ivEyeAgain = (ImageView) findViewById(R.id.ivEyeAgain);
        ivEye = (ImageView) findViewById(R.id.ivEye);
        llEye = (LinearLayout) findViewById(R.id.llEye);
        llEyeAgain = (LinearLayout) findViewById(R.id.llEyeAgain);
        ivEye.setBackgroundResource(R.drawable.ic_eye_press);
        ivEyeAgain.setBackgroundResource(R.drawable.ic_eye_press);
        mProgressbar = NiftyProgressBar.newInstance(this).withMessage(getString(R.string.progress_bar_loading_text));
    }

    @Override
    public void initListener() {
        llEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowFirst = !isShowFirst;
                if (isShowFirst) {
                    ivEye.setBackgroundResource(R.drawable.ic_eye_press);
                    mFirstInputPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    ivEye.setBackgroundResource(R.drawable.ic_eye_normal);
                    mFirstInputPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of any text already typed.
                if (!TextUtils.isEmpty(mFirstInputPassword.getText())) {
                    mFirstInputPassword.setSelection(mFirstInputPassword.getText().length());
                }
            }
        });
        llEyeAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as above, applied to the second field and its own icon and flag.
                isShowSecond = !isShowSecond;
                if (isShowSecond) {
                    ivEyeAgain.setBackgroundResource(R.drawable.ic_eye_press);
                    mSecondInputPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    ivEyeAgain.setBackgroundResource(R.drawable.ic_eye_normal);
                    mSecondInputPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                if (!TextUtils.isEmpty(mSecondInputPassword.getText())) {
                    mSecondInputPassword.setSelection(mSecondInputPassword.getText().length());
                }
            }
        });
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither field is trimmed, so leading or trailing spaces become part of the
                // password passed to CC.encodePassword.
                final String sOldPwd = mFirstInputPassword.getText().toString();
                String sNewPwd = mSecondInputPassword.getText().toString();
                if (TextUtils.isEmpty(sOldPwd)) {
                    ToastUtil.showLongToast(ModifyPasswordActivity.this, "请输入旧密码");
                    return;
                }
                // The length bounds are inclusive: 5 characters is rejected, 6 and 18 pass, and 19
                // is rejected. The empty check comes first and also covers length 0. The old
                // password gets only the empty check above.
                if (TextUtils.isEmpty(sNewPwd) || sNewPwd.length() < 6 || sNewPwd.length() > 18) {
                    ToastUtil.showLongToast(ModifyPasswordActivity.this, R.string.modify_password_input_618);
                    return;
                }
                mProgressbar.show();
                // Both passwords go through CC.encodePassword before modify, so the text as typed
                // is not passed on.
                AccountManager.getInstance().modify(CC.encodePassword(sOldPwd), CC.encodePassword(sNewPwd), new SimpleListener<Integer>() {
                    @Override
                    public void onFinish(Integer integer) {
                        mProgressbar.dismiss();
                        // The application context is used so the toast does not depend on this
                        // activity, which finishes on the next line.
                        ToastUtil.showLongToast(App.getContext(), R.string.save_success_prompt_personal);
                        ModifyPasswordActivity.this.finish();
                    }

                    @Override
                    public void onError(String msg) {
                        // The dialog is dismissed before any message is shown, and the fields keep
                        // their text so the user can retry.
                        mProgressbar.dismiss();
                        if (!TextUtils.isEmpty(msg)) {
                            ToastUtil.showLongToast(App.getContext(), msg);
                        }
                    }
                });
            }
        });
        mGoBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyPasswordActivity.this.finish();
            }
        });
    }

    /**
     * Left empty; neither field is prefilled.
     */
    @Override
    public void initData() {

    }
}

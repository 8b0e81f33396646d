/*
 * Runs the login, registration and password-recovery screens end to end under Robolectric,
 * starting each test from TestSupport.reset. Text goes into fields through type, validation
 * messages are read from the latest toast, and SMS codes come from TestSupport.smsCode for the
 * number being used. Each flow ends by checking which activity was started next and what
 * AccountManager holds.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.start;
import static com.jalnolio.b.TestSupport.text;
import static com.jalnolio.b.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.model.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in, register and recover the password on their screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void logsInWithTheServersMessageOnAWrongPassword() {
        // Flag 3 makes a successful login open TabActivity on tab 3.
        LoginActivity login = start(LoginActivity.class, new Intent().putExtra("flag", 3));
        type(login, R.id.tv_account_name, TestSupport.FOREMAN_MOBILE);
        type(login, R.id.et_account_pwd, "wrong1");
        login.findViewById(R.id.btn_login).performClick();
        // The toast shows the message text the server returned for the wrong password.
        waitFor("the server's message", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.et_account_pwd, TestSupport.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the login", login::isFinishing);
        Intent tabs = shadowOf(login).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
        // The flag passed in is forwarded as the "tab" extra.
        assertEquals(3, tabs.getIntExtra("tab", -1));
        assertEquals("10001", AccountManager.getInstance().getAccount().id);

        // The name is remembered; flag -1 just closes.
        LoginActivity again = start(LoginActivity.class, new Intent().putExtra("flag", -1));
        // The login screen fills in the account name from the previous login.
        assertEquals(TestSupport.FOREMAN_MOBILE, text(again, R.id.tv_account_name));
        type(again, R.id.et_account_pwd, TestSupport.PASSWORD);
        again.findViewById(R.id.btn_login).performClick();
        waitFor("the second login", again::isFinishing);
        // With flag -1 the screen finishes without starting another activity.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void registersFromTheLoginScreen() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.tvRegister).performClick();
        Activity register = follow(login);
        String mobile = TestSupport.newMobile();

        // Each empty-field check shows a toast at once, before any request, in this order: mobile,
        // captcha, password, agreement.
        expectToast(register, R.id.btnRegister, "手机号不能为空");
        type(register, R.id.etAccount, mobile);
        expectToast(register, R.id.btnRegister, "验证码不能为空");
        register.findViewById(R.id.btnCaptcha).performClick();
        // The captcha has been sent once the button shows a countdown ending in 秒.
        waitFor("the countdown", () -> text(register, R.id.btnCaptcha).endsWith("秒"));
        type(register, R.id.etCaptcha, TestSupport.smsCode(mobile));
        expectToast(register, R.id.btnRegister, "密码不能为空");
        type(register, R.id.etPassword, "abc123");
        // The agreement box starts checked: this click unchecks it, and the next one checks it
        // again before the real registration.
        register.findViewById(R.id.ivCheck).performClick();
        expectToast(register, R.id.btnRegister, "请先阅读并同意服务协议");
        register.findViewById(R.id.ivCheck).performClick();

        register.findViewById(R.id.btnRegister).performClick();
        // Registration ends by starting TabActivity, so the wait is on the next started activity.
        waitFor("the tabs", () -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(TabActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        Account account = AccountManager.getInstance().getAccount();
        assertEquals(mobile, account.phone);
        // The registered mobile becomes the remembered account name.
        assertEquals(mobile, AccountManager.getInstance().getAccountName());

        register.findViewById(R.id.tvServiceItem).performClick();
        // The service terms link opens WebActivity.
        assertEquals(WebActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recoversThePasswordAndLogsInWithTheNewOne() {
        String mobile = TestSupport.newMobile();
        TestSupport.register(mobile, "old123");
        // Logged out so the recovery starts from the login screen with no account held.
        AccountManager.getInstance().logout();

        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.tvRecoverPassword).performClick();
        Activity recover = follow(login);
        type(recover, R.id.edit_account_name, mobile);
        recover.findViewById(R.id.btn_send_captcha).performClick();
        waitFor("the countdown", () -> text(recover, R.id.btn_send_captcha).endsWith("秒"));
        type(recover, R.id.edit_captcha, TestSupport.smsCode(mobile));
        type(recover, R.id.etPassword, "new456");
        recover.findViewById(R.id.btn_recover_password).performClick();
        // A successful recovery ends by starting LoginActivity.
        waitFor("the login screen", () -> shadowOf(recover).peekNextStartedActivity() != null);

        Activity again = follow(recover);
        assertEquals(LoginActivity.class, again.getClass());
        type(again, R.id.tv_account_name, mobile);
        type(again, R.id.et_account_pwd, "old123");
        again.findViewById(R.id.btn_login).performClick();
        // After recovery the old password is refused with the server's message.
        waitFor("the refusal", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(again, R.id.et_account_pwd, "new456");
        again.findViewById(R.id.btn_login).performClick();
        waitFor("the login", again::isFinishing);
        assertEquals(mobile, AccountManager.getInstance().getAccount().phone);
    }

    private static void expectToast(Activity activity, int button, String toast) {
        activity.findViewById(button).performClick();
        // Read straight after the click, so the toast must be shown synchronously by the
        // validation.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Package-private because AccountManagementActivityTest uses it too.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}

/*
 * Tests the account management screen and the nickname and password screens it opens, under
 * Robolectric with native graphics so real JPEG files can be written and decoded. Each test
 * registers a new mobile number in setUp and keeps the returned Account to compare against later.
 * The avatar tests make the package manager resolve the gallery or camera intent, answer the pick
 * or capture and then the crop request by hand, and wait for the upload toast. ShadowImageLoader2
 * records the path the screen asks ImageLoader2 to show, while still loading it through the real
 * method.
 */
package com.jalnolio.b.view.activity;

import static com.jalnolio.b.TestSupport.follow;
import static com.jalnolio.b.TestSupport.start;
import static com.jalnolio.b.TestSupport.text;
import static com.jalnolio.b.TestSupport.waitFor;
import static com.jalnolio.b.view.activity.AccountScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.jalnolio.b.R;
import com.jalnolio.b.TestSupport;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.model.Account;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.FileUtil;
import com.sunny.ImageLoader2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Managing the account on its screens: avatar, nickname, password, log out; and the faults behind them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AccountManagementActivityTest.ShadowImageLoader2.class)
public class AccountManagementActivityTest {

    /**
     * The account as registered is the baseline that the nickname and ucode checks compare with.
     */
    private Account account;
    /**
     * Kept so changesThePassword can log in again with the same number.
     */
    private String mobile;

    @Before
    public void setUp() {
        TestSupport.reset();
        mobile = TestSupport.newMobile();
        account = TestSupport.register(mobile, "abc123");
    }

    @Test
    public void changesTheAvatarAndShowsTheCachedCopy() throws IOException {
        // Registers an app for ACTION_PICK so the pick intent started from the avatar menu
        // resolves.
        handled(Intent.ACTION_PICK);
        AccountManagementActivity screen = start(AccountManagementActivity.class, new Intent());

        screen.findViewById(R.id.rlModifyAvatar).performClick();
        // Runs what the click posted to the main looper, so the avatar menu with tvPhoto exists
        // before it is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.findViewById(R.id.tvPhoto).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picked image is a real JPEG in a temp file, returned as the result's data Uri.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(File.createTempFile("pick", ".jpg")))));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // No crop app runs, so the test writes the cropped JPEG itself at the path the crop intent
        // names in EXTRA_OUTPUT.
        jpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The crop result carries no data, so the screen has to read the cropped image from that
        // output file.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);

        waitFor("the upload", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        String picurl = AccountManager.getInstance().getAccount().picurl;
        // After the upload, the account holds the picture URL returned by the server.
        assertTrue(picurl, picurl.startsWith("http://api.example/"));
        // The screen shows a copy in the file cache named after the uploaded URL, not the crop
        // file.
        assertEquals(FileUtil.getFileCache() + File.separator + FileUtil.getFileNameFromUrl(picurl), ShadowImageLoader2.shown);
        assertTrue("the shown file is kept", new File(ShadowImageLoader2.shown).exists());
        ImageView avatar = screen.findViewById(R.id.iv_avatar);
        // A BitmapDrawable appears only once the real loadLocal has decoded the cached file, which
        // is why the shadow calls through.
        waitFor("the new picture", () -> avatar.getDrawable() instanceof BitmapDrawable);
    }

    /** Recreated while the camera and then the crop are open, the screen still takes the new avatar. */
    @Test
    public void takesACameraAvatarAcrossRecreations() throws IOException {
        handled(MediaStore.ACTION_IMAGE_CAPTURE);
        // A controller is used so the same screen can be recreated mid-flow.
        ActivityController<AccountManagementActivity> screen = Robolectric.buildActivity(AccountManagementActivity.class).setup();
        screen.get().findViewById(R.id.rlModifyAvatar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.get().findViewById(R.id.tvCamera).performClick();

        ShadowActivity.IntentForResult capture = shadowOf(screen.get()).getNextStartedActivityForResult();
        // Writes the photo where the camera intent asked for it, as a camera app would.
        jpeg(new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // Recreating before the result arrives means the output path must survive in the screen's
        // saved state. The result is then delivered to the new instance with the original request
        // code.
        screen.recreate();
        shadowOf(screen.get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        // The crop request must come from the recreated instance, built from the restored capture
        // path.
        ShadowActivity.IntentForResult crop = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        jpeg(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // Recreated a second time, now while the crop is open, so the crop output path must also
        // be restored.
        screen.recreate();
        shadowOf(screen.get()).callOnActivityResult(crop.requestCode, Activity.RESULT_OK, null);

        waitFor("the upload", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changesTheNicknameAndKeepsTheAccountAfterARestart() {
        // The controller is kept so pause and resume can be run later; the nickname shown is
        // checked only after they have run.
        ActivityController<AccountManagementActivity> controller = Robolectric.buildActivity(AccountManagementActivity.class).setup();
        AccountManagementActivity screen = controller.get();
        assertEquals(account.name, text(screen, R.id.tvNickName));
        screen.findViewById(R.id.rlModifyNickName).performClick();
        Activity nickname = follow(screen);
        type(nickname, R.id.etNickName, "李师傅");
        nickname.findViewById(R.id.btnSave).performClick();
        // The nickname screen finishes once the server has accepted the change.
        waitFor("the change", nickname::isFinishing);
        controller.pause().resume();
        assertEquals("李师傅", text(screen, R.id.tvNickName));

        // TestSupport.reset stands for a restart here: the account read afterwards must carry the
        // new name and the old id, ucode and face.
        TestSupport.reset();
        Account saved = AccountManager.getInstance().getAccount();
        assertEquals(account.id, saved.id);
        assertEquals(account.ucode, saved.ucode);
        assertEquals("李师傅", saved.name);
        assertEquals(account.face, saved.face);
    }

    @Test
    public void changesThePassword() {
        AccountManagementActivity screen = start(AccountManagementActivity.class, new Intent());
        screen.findViewById(R.id.rlModifyPassword).performClick();
        Activity password = follow(screen);
        type(password, R.id.first_password_edit, "abc123");
        type(password, R.id.second_password_edit, "xyz789");
        password.findViewById(R.id.btn_save_password).performClick();
        waitFor("the change", password::isFinishing);
        // The success toast shows once the password screen has finished.
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        AccountManager.getInstance().logout();
        // After logging out, only the new password is tried, and it must log in to the same
        // account id.
        assertEquals(account.id, TestSupport.login(mobile, "xyz789").id);
    }

    /**
     * The ucode must be available from AccountManager straight after register, without a separate
     * login.
     */
    @Test
    public void knowsTheUcodeRightAfterRegistering() {
        assertEquals(account.ucode, AccountManager.getInstance().getUCode());
    }

    @Test
    public void logsOut() {
        AccountManagementActivity screen = start(AccountManagementActivity.class, new Intent());
        screen.findViewById(R.id.btn_exit).performClick();
        // Logging out goes through a confirm dialog; after OK the screen finishes and no account
        // is held.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
        assertTrue(screen.isFinishing());
        assertNull(AccountManager.getInstance().getAccount());
    }

    /** An app on the device that handles the action. */
    private static void handled(String action) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "app";
        app.activityInfo.name = "App";
        // Marked as the default handler so the resolver picks it without showing a chooser.
        app.isDefault = true;
        shadowOf(App.getContext().getPackageManager()).addResolveInfoForIntent(new Intent(action), app);
    }
    private static File jpeg(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 100x100 bitmap at quality 90 is enough to make a file that decodes as a
            // JPEG.
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Notes which file the screen shows, then loads it as the real loader does. */
    @Implements(ImageLoader2.class)
    public static class ShadowImageLoader2 {
        /**
         * Static so tests can read it; it holds the path from the latest loadLocal call.
         */
        static String shown;

        @Implementation
        protected static void loadLocal(String path, ImageView view) {
            shown = path;
            // Calls the real loadLocal through the reflector, so the image view still gets its
            // bitmap.
            reflector(LoaderReflector.class).loadLocal(path, view);
        }
    }

    @ForType(ImageLoader2.class)
    interface LoaderReflector {
        @Static
        @Direct
        void loadLocal(String path, ImageView view);
    }
}

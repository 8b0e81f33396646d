/*
 * Shows the signed-in account's settings screen and sends each row to its editor: the avatar row
 * opens a photo capture fragment whose result arrives in onCapturingPhoto, while the password and
 * nickname rows open their own activities. onCreate looks up views, wires listeners, then hides
 * rows once by account assortment. onResume reloads the account each time the screen returns, so a
 * nickname or avatar changed elsewhere shows up. Logging out needs confirmation in a dialog, then
 * clears the account and closes the screen.
 */
package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model.Account;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.CapturingPhotoFragment;
import com.jalnolio.common.view.CircleImageView;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.hive.util.FileUtil;
import com.jalnolio.hive.util.ToastUtil;
import com.sunny.ImageLoader2;
import com.sunny.cache.CacheWorker;

import java.io.File;

public class AccountManagementActivity extends BaseActivity implements CapturingPhotoFragment.OnCapturingPhotoListener {

    private RelativeLayout rlModifyAvatar;
    private RelativeLayout rlModifyPassword;
    private RelativeLayout rlModifyNickName;
    private CircleImageView mAvatarImg;
    private String mAvatarUrl;
    private Account account;
    private ImageView ivBack;
    private Button mExitBtn;
    private TextView tvNickName;
    
    /**
     * The intent carries no extras; everything shown is read from AccountManager.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, AccountManagementActivity.class);
        context.startActivity(starter);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_management);
        // initListener and initData use the views found by initWidget, so this order is required
        // or they would hit null fields.
        initWidget();
        initListener();
        initData();
    }
    
    @Override
    public void initWidget() {
        rlModifyAvatar = (RelativeLayout) findViewById(R.id.rlModifyAvatar);
        rlModifyPassword = (RelativeLayout) findViewById(R.id.rlModifyPassword);
        rlModifyNickName = (RelativeLayout) findViewById(R.id.rlModifyNickName);
        mAvatarImg = (CircleImageView) findViewById(R.id.iv_avatar);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        mExitBtn = (Button) findViewById(R.id.btn_exit);
        tvNickName = (TextView) findViewById(R.id.tvNickName);
    }

    @Override
    public void initListener() {
        rlModifyAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture fragment covers the whole content area; the chosen photo's path
                // comes back through onCapturingPhoto.
                addFragment(android.R.id.content,
                        CapturingPhotoFragment.newInstance(CapturingPhotoFragment.MODEL_CUT, CapturingPhotoFragment.MODEL_HAVE_WINDOW), true);
            }
        });
        rlModifyPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyPasswordActivity.showActivity(AccountManagementActivity.this);
            }
        });
        rlModifyNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModifyNickNameActivity.start(AccountManagementActivity.this);
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
      
        mExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the OK button is wired to log out and finish this screen.
                NiftyDialog.newInstance(AccountManagementActivity.this)
                        .withMessage(getString(R.string.confirm_exit_current_account))
                        .withBtnOKText(getString(R.string.exit_btn))
                        .withBtnCancleText(getString(R.string.cancle_btn))
                        .withBtnOkClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AccountManager.getInstance().logout();
                                finish();
                            }
                        }).show();
                 
            }
        });
    }
    @Override
    public void initData() {
        // With no account nothing is hidden and the layout stays as inflated.
        account = AccountManager.getInstance().getAccount();
        if (account != null) {
            // Assortment B and A accounts get no avatar or nickname rows, and the password row
            // gets a 20dp top margin converted to pixels, e.g. density 2.0 gives 40px; the cast
            // requires the row's parent to be a LinearLayout.
            if ("B".equals(account.assortment) || "A".equals(account.assortment)) {
                rlModifyAvatar.setVisibility(View.GONE);
                rlModifyNickName.setVisibility(View.GONE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rlModifyPassword
                        .getLayoutParams();
                float scale = getResources().getDisplayMetrics().density;
                lp.topMargin = (int) (20 * scale);
                rlModifyPassword.setLayoutParams(lp);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        account = AccountManager.getInstance().getAccount();
        // Only assortment C accounts load a remote avatar; others keep the layout's default image,
        // while the nickname is shown for any account.
        if (account != null && "C".equals(account.assortment)) {
            mAvatarUrl = AccountManager.getInstance().getAccount().picurl;
            loadAvatar(mAvatarUrl, mAvatarImg);
        }
        if (account != null) {
            tvNickName.setText(account.name);
        }
    }

    /**
     * The cache worker is sized from the view's current width and height, which can be 0 before
     * the first layout pass, as on the first onResume.
     */
    private void loadAvatar(String imageUrl, ImageView imageView) {
        ImageLoader2.loadRemote(imageUrl, imageView, new CacheWorker.Builder(imageView.getWidth(),
                imageView.getHeight()).setLoadingImage(R.drawable.ic_default_head));
    }

    @Override
    public void onCapturingPhoto(final String path) {
        // After upload, the local photo is copied into the file cache under the name taken from
        // the returned URL, the copy is shown, the URL is stored as the account's picture, and
        // then the original is deleted.
        CC.changeAvatar(new File(path), new SimpleListener<String>() {
            @Override
            public void onFinish(String t) {
                ToastUtil.showLongToast(AccountManagementActivity.this,"修改成功");
                String newPath = FileUtil.getFileCache() + File.separator
                        + FileUtil.getFileNameFromUrl(t);
                FileUtil.copyFile(path, newPath);
                ImageLoader2.loadLocal(newPath, mAvatarImg);
                // The account is read fresh here and must be non-null; saving the new picurl
                // through update makes the next onResume load the uploaded URL.
                Account account = AccountManager.getInstance().getAccount();
                account.picurl = t;
                AccountManager.getInstance().update(account);
                FileUtil.deleteFile(path);
            }

            @Override
            public void onError(String message) {
                // On failure only the message is shown; the captured photo is not deleted and the
                // avatar stays unchanged.
                ToastUtil.showLongToast(AccountManagementActivity.this,  message);
            }
        });
    }
}

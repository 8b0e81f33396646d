/*
 * Builds the personal profile and settings screen: the signed-in account's name, verification
 * marker and avatar, the support phone number, the app version, a new-version hint and the image
 * cache size. Taps are routed through one onClick switch, and actions that need an account send
 * the user to the login screen when none is signed in. The inflated rootView is kept in a field
 * and reused, so widgets, data and listeners are set up once. onResume re-reads the account every
 * time the screen returns. Upgrade checks go through SystemInfoManager, with a progress bar and
 * the isChecking flag shared between checkUpgrade and its callbacks.
 */
package com.jalnolio.b.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.manager.SystemInfoManager;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.quote.view.QuotationManageActivity;
import com.jalnolio.b.quote.view.QuotePreviewActivityForC;
import com.jalnolio.b.view.activity.AboutUsActivity;
import com.jalnolio.b.view.activity.AccountManagementActivity;
import com.jalnolio.b.view.activity.ForemanDetailActivity;
import com.jalnolio.b.view.activity.IssuesFeedbackActivity;
import com.jalnolio.b.view.activity.LoginActivity;
import com.jalnolio.b.view.activity.MyCooperationActivity;
import com.jalnolio.b.view.activity.MyRecruitJobActivity;
import com.jalnolio.b.view.activity.NoteActivity;
import com.jalnolio.b.view.activity.WebActivity;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.CameraUtil;
import com.jalnolio.hive.util.DigitalUtil;
import com.jalnolio.hive.util.ToastUtil;
import com.sunny.HttpUtil;
import com.sunny.ImageLoader2;
import com.sunny.cache.CacheWorker;

public class MyselfClubFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout rlAboutUs;// 关于我们
    private RelativeLayout rlNote;// 笔记

    /**
     * Snapshot of the signed-in account, refreshed in initContent on every resume; null means
     * nobody is logged in, and onClick checks it before any action that needs an account.
     */
    private Account account;
    private ImageView ivAvatar;
    private ImageView ivVAuthenticate;
    private TextView tvGoForAuthenticate;// 去认证
    private TextView tvHasNew;
    private TextView tvCallNum;
    private TextView tvMyJob;
    private TextView tvMyRecruitment;// 我的招聘
    private TextView tvAccount;
    private TextView tvCurrentVersion;
    private TextView tvMyCooperation;// 我的合作

    private TextView tvImageFolderSize;
    private RelativeLayout rlClearCache;
    private RelativeLayout rlCheckUpgrade;
    private RelativeLayout rlFeedback;
    private RelativeLayout rlContactCS;
    private RelativeLayout rlQuoteManage;// 这里显示报价管理
    private View rootView;
    /**
     * URL last passed to loadAvatar, taken from the account's picurl on each resume.
     */
    private String mAvatarUrl;
    // 用于加载头像
    private ImageLoader2 mImageLoader;

    /**
     * Progress dialog shown while an upgrade check runs; both upgrade callbacks cancel and dismiss
     * it.
     */
    private NiftyProgressBar mProgressBar;
    /**
     * True from the moment a check starts until either callback runs on the UI thread; a second
     * tap during that time returns without starting another check.
     */
    private boolean isChecking;
    /**
     * Measured once in initData, so it is not updated after the cache is cleared.
     */
    private double size;// 缓存大小
    /**
     * Filled in by initContent and used by the dial action, so it is never empty when dialling.
     */
    private String tel;// 系统电话号码

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only on the first call; later calls return the same tree, so all
        // listeners and field references stay valid.
        if (rootView == null) {
            // initWidget must run before initData and initListener, because both use the fields it
            // assigns.
            rootView = inflater.inflate(R.layout.fragment_myself_club, null);
            initWidget(rootView);
            initData();
            initListener();
        } else {
            // A reused view may still be attached to its old container, and Android throws if a
            // view with a parent is added to another one, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initListener() {
        ivAvatar.setOnClickListener(this);
        rlNote.setOnClickListener(this);
        tvMyJob.setOnClickListener(this);
        rlFeedback.setOnClickListener(this);
        rlClearCache.setOnClickListener(this);
        rlQuoteManage.setOnClickListener(this);
        rlContactCS.setOnClickListener(this);
        rlAboutUs.setOnClickListener(this);
        rlCheckUpgrade.setOnClickListener(this);
        tvMyCooperation.setOnClickListener(this);
        tvMyRecruitment.setOnClickListener(this);
        tvGoForAuthenticate.setOnClickListener(this);
    }

    private void initData() {
        // Initialises the loader with the application context, so the loader does not keep a
        // reference to the activity.
        mImageLoader = ImageLoader2.init(getActivity().getApplicationContext());
        // The disk cache size in bytes is converted to megabytes for the label, e.g. a size that
        // converts to 3.5 is shown as the formatted value plus "M".
        size = DigitalUtil.byte2Mb(mImageLoader.sizeDiskCache());
        tvImageFolderSize.setText(DigitalUtil.formatDouble(size) + "M");
        tvCurrentVersion.setText(getActivity().getString(R.string.personal_current_version, App.getVersionName()));
        // 是否有新版本的提示
        if (SystemInfoManager.getInstance().hasNewVersion()) {
            tvHasNew.setVisibility(View.VISIBLE);
        } else {
            tvHasNew.setVisibility(View.GONE);
        }
    }

    private void initWidget(View rootView) {
        tvMyJob = (TextView) rootView.findViewById(R.id.tvMyJob);
        tvAccount = (TextView) rootView.findViewById(R.id.tvAccount);
        ivAvatar = (ImageView) rootView.findViewById(R.id.ivAvatar);
        tvHasNew = (TextView) rootView.findViewById(R.id.tvHasNew);
        tvCallNum = (TextView) rootView.findViewById(R.id.tvCallNum);
        tvCurrentVersion = (TextView) rootView.findViewById(R.id.tvCurrentVersion);
        tvImageFolderSize = (TextView) rootView.findViewById(R.id.tvImageFolderSize);
        rlNote = (RelativeLayout) rootView.findViewById(R.id.rlNote);
        rlAboutUs = (RelativeLayout) rootView.findViewById(R.id.rlAboutUs);
        rlFeedback = (RelativeLayout) rootView.findViewById(R.id.rlFeedback);
        rlContactCS = (RelativeLayout) rootView.findViewById(R.id.rlContactCS);
        rlClearCache = (RelativeLayout) rootView.findViewById(R.id.rlClearCache);
        tvMyCooperation = (TextView) rootView.findViewById(R.id.tvMyCooperation);
        tvMyRecruitment = (TextView) rootView.findViewById(R.id.tvMyRecruitment);
        ivVAuthenticate = (ImageView) rootView.findViewById(R.id.ivVAuthenticate);
        rlQuoteManage = (RelativeLayout) rootView.findViewById(R.id.rlQuoteManage);
        rlCheckUpgrade = (RelativeLayout) rootView.findViewById(R.id.rlCheckUpgrade);
        tvGoForAuthenticate = (TextView) rootView.findViewById(R.id.tvGoForAuthenticate);
    }

    @Override
    public void onResume() {
        super.onResume();
        initContent();
        if (account != null && "C".equals(account.assortment)) {
        }
        // The avatar is reloaded on every resume, so a picture changed in account management shows
        // up here; logged-out users get the default head.
        if (account != null) {
            mAvatarUrl = AccountManager.getInstance().getAccount().picurl;
            loadAvatar(mAvatarUrl, ivAvatar);
        } else {
            ivAvatar.setImageResource(R.drawable.ic_default_head);
        }
    }

    private void initContent() {
        // Runs on every resume, so logging in or out in another screen is reflected when the user
        // comes back.
        account = AccountManager.getInstance().getAccount();
        tel = SystemInfoManager.getInstance().getTel();
        // When the system info has no phone number, a fixed fallback number is used for both the
        // label and the dial action.
        tel = TextUtils.isEmpty(tel) ? "400-000-0000" : tel;
        tvCallNum.setText(tel);
        if (account == null) {
            tvAccount.setText(getActivity().getString(R.string.please_login_personal_info));
            tvAccount.setTextColor(getActivity().getResources().getColor(R.color.light_grey));
            ivVAuthenticate.setVisibility(View.GONE);
            tvGoForAuthenticate.setVisibility(View.GONE);
        } else {
            // Names longer than 7 characters are cut to their first 7 plus "...", e.g. a
            // 10-character name shows characters 1–7 followed by "...".
            if (account.name.length() > 7) {
                tvAccount.setText(account.name.substring(0, 7) + "...");
            } else {
                tvAccount.setText(account.name);
            }

            tvAccount.setTextColor(getActivity().getResources().getColor(R.color.blackt));
            // Assortment "C" shows the go-verify link; "A" or "B" shows the verified badge; any
            // other value leaves both views as they were.
            if ("C".equals(account.assortment)) {
                tvGoForAuthenticate.setVisibility(View.VISIBLE);
                ivVAuthenticate.setVisibility(View.GONE);
            } else if ("A".equals(account.assortment) || "B".equals(account.assortment)) {
                tvGoForAuthenticate.setVisibility(View.GONE);
                ivVAuthenticate.setVisibility(View.VISIBLE);
            }
            // Checked after the assortment branch so that the Manager face hides both views
            // whatever the assortment is.
            if (account.face == Account.Face.Manager) {
                // 管家不显示这里
                tvGoForAuthenticate.setVisibility(View.GONE);
                ivVAuthenticate.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAvatar:
                if (account == null) {
                    // Every login redirect in this switch passes the same argument, 3.
                    LoginActivity.showActivity(getActivity(), 3);
                } else {
                    AccountManagementActivity.start(getActivity());
                }
                break;
            case R.id.tvGoForAuthenticate:
                WebActivity.showActivity(getActivity(), CC.getRegisterUpgradeUrl(), getActivity().getString(R.string.b_how_to_promote));
                break;
            case R.id.tvMyCooperation:
                if (account == null) {
                    LoginActivity.showActivity(getActivity(), 3);
                    // Returning here skips the break and ends onClick without opening the target
                    // screen.
                    return;
                }
                MyCooperationActivity.start(getActivity());
                break;
            case R.id.tvMyJob:
                if (account == null) {
                    LoginActivity.showActivity(getActivity(), 3);
                    return;
                }
                // Only the Foreman face can open this entry. Assortment "C" gets a dialog leading
                // to the verification web page, and "A" or "B" opens the foreman detail for the
                // account's id. Other assortments do nothing, and non-foremen get an
                // information-only dialog.
                if (Account.Face.Foreman == account.face) {
                    // 工长界面显示的是我的工作
                    if ("C".equals(account.assortment)) {
                        NiftyDialog.newInstance(getActivity())
                                .withMessage("成为认证工长后可使用本功能")
                                .withBtnOKText("去认证")
                                .withBtnCancleText("取消")
                                .withBtnOkClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // 去认证
                                        WebActivity.showActivity(getActivity(), CC.getRegisterUpgradeUrl(), "认证升级");
                                    }
                                })
                                .show();
                    } else if ("A".equals(account.assortment) || "B".equals(account.assortment)) {
                        ForemanDetailActivity.start(getActivity(), account.id);
                    }
                } else {
                    NiftyDialog.newInstance(getActivity()).withMessage("只有工长能执行此操作").withBtnOKText("确定").withCancleGone().show();
                }

                break;
            case R.id.tvMyRecruitment:
                if (account == null) {
                    LoginActivity.showActivity(getActivity(), 3);
                    return;
                }
                MyRecruitJobActivity.start(getActivity(), 0);
                break;
            case R.id.rlQuoteManage:
                if (account == null) {
                    LoginActivity.showActivity(getActivity(), 3);
                    return;
                }
                // 区分C用户和认证用户 个人用户显示的是我的报价
                if(Account.Face.Manager == account.face){
                    // 管家角色不可进入
                    NiftyDialog.newInstance(getActivity())
                            .withMessage(getActivity().getString(R.string.b_only_foreman_operate))
                            .withBtnOKText(getActivity().getString(R.string.ok_text))
                            .show();
                }else if ("C".equals(account.assortment)) {
                    QuotePreviewActivityForC.start(getActivity());
                } else {
                    // 工长 报价管理显示我的报价
                    QuotationManageActivity.start(getActivity());
                }
                break;
            case R.id.rlNote:
                if (account == null) {
                    LoginActivity.showActivity(getActivity(), 3);
                    return;
                }
                NoteActivity.start(getActivity());
                break;
            case R.id.rlClearCache:
                // The success toast needs both the size measured when the view was built and the
                // count returned by the clean to be positive; otherwise the nothing-to-clean
                // message is shown.
                int cleanSize = mImageLoader.cleanDiskCache();
                ToastUtil.showLongToast(getActivity().getApplicationContext(), size > 0 && cleanSize > 0 ? getString(R.string.clean_image_cache_success_prompt) : getString
                        (R.string.no_image_cache_clean_prompt));
                // The label is reset directly rather than measured again.
                tvImageFolderSize.setText("0M");
                break;
            case R.id.rlCheckUpgrade:
                checkUpgrade();
                break;
            case R.id.rlFeedback:
                IssuesFeedbackActivity.showActivity(getActivity());
                break;
            case R.id.rlContactCS:
                // 打电话给客服
                if (CameraUtil.isIntentAvailable(getActivity(), Intent.ACTION_DIAL)) {
                    try {
                        // ACTION_DIAL only fills in the dialer with the number; the user still
                        // places the call.
                        Intent callWorkerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
                        callWorkerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(callWorkerIntent);
                    } catch (Exception e) {
                        ToastUtil.showLongToast(getActivity(), getActivity().getString(R.string.device_not_support_prompt));
                    }
                } else {
                    ToastUtil.showLongToast(getActivity(), getActivity().getString(R.string.device_not_support_prompt));
                }
                break;
            case R.id.rlAboutUs:
                AboutUsActivity.start(getActivity());
                break;
        }
    }

    private void loadAvatar(String url, ImageView image) {
        // The image view's current width and height are passed as the target size, and the default
        // head is shown while the remote image loads.
        ImageLoader2.loadRemote(url, image, new CacheWorker.Builder(image.getWidth(), image.getHeight()).setLoadingImage(R.drawable.ic_default_head));
    }

    /**
     * 检查更新
     *
     */
    private void checkUpgrade() {
        // Without a network connection the check stops before the progress bar or the isChecking
        // flag are touched.
        if (!HttpUtil.isNetworkConnected(getActivity().getApplicationContext())) {
            ToastUtil.showLongToast(getActivity(), R.string.check_network_error);
            return;
        }
        if (isChecking) return;
        // 这里提示正在检测是否有问题
        mProgressBar = NiftyProgressBar.newInstance(getActivity()).withMessage(getActivity().getString(R.string.b_checking_upgrade));
        mProgressBar.show();
        // Set only after the progress bar is shown; both callbacks clear it inside their UI-thread
        // runnables.
        isChecking = true;
        SystemInfoManager.getInstance().checkUpgrade(0, new SystemInfoManager.UpgradeListener() {
            @Override
            public void onUpgrade(final String url, final String title, final String des, boolean force) {
                // Both callbacks may arrive off the main thread, so all view and dialog work is
                // posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the version row as having an update before the dialog opens.
                        tvHasNew.setVisibility(View.VISIBLE);
                        mProgressBar.cancel();
                        mProgressBar.dismiss();
                        // A new progress bar with the updating message replaces the field, but it
                        // is not shown here.
                        mProgressBar = NiftyProgressBar.newInstance(getActivity()).withMessage(getActivity().getString(R.string.b_updating));
                        handleUpgrade(title, url, des);
                        isChecking = false;
                    }
                });
            }

            @Override
            public void onError(final String message) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.cancel();
                        mProgressBar.dismiss();
                        isChecking = false;
                        // On error the new-version marker is hidden, and the server's message is
                        // shown only when it is not empty.
                        tvHasNew.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(message)) {
                            ToastUtil.showLongToast(getActivity(), message);
                        }
                    }
                });
            }
        });
    }

    /**
     * 处理更新的界面做的操作
     *
     */
    protected void handleUpgrade(String title, final String apkUrl, String descriptions) {
        // Cancelling only closes the dialog. Accepting hides the new-version marker and opens the
        // APK URL with ACTION_VIEW, so another app handles the download.
        NiftyDialog dialog = NiftyDialog.newInstance(getActivity())
                .withTitle(title)
                .withBtnOKText("更新")
                .withBtnOkClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            tvHasNew.setVisibility(View.GONE);
                            Uri uri = Uri.parse(apkUrl);
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            // Any failure to start the intent, for example when no app can handle
                            // the URI, is printed and otherwise ignored.
                            startActivity(it);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .withBtnCancleText("取消")
                .withMessage(descriptions);
        try {
            // A failure to show the dialog is printed rather than passed to the caller.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * A splash screen that checks for an app upgrade and then moves on to the main tabs. onCreate sets
 * the analytics channel and calls start, which asks SystemInfoManager to check for an upgrade. If
 * the check reports an error, checkLogin runs once at least two seconds have passed since the
 * start. If an upgrade is offered, handleUpgrade shows a dialog. Its OK button opens the download
 * URL, its cancel paths continue to checkLogin, and a forced upgrade removes every way to skip.
 * The switching flag links the optional-update path to onResume, so the flow continues when the
 * user comes back.
 */
package com.jalnolio.b.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.jalnolio.b.Config;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.SystemInfoManager;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.AndroidUtil;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

public class LoadingActivity extends BaseActivity {
    boolean canceled = false;
    private Handler mHandler = new Handler();
    private int productVersionCode = 0;

    /**
     * timer first holds the start time in milliseconds, and onError then overwrites it with the
     * elapsed time.
     */
    private long timer = 0;
    private boolean downloading = false;

    private String apkUrl;
    private String title;
    private String descriptions;
    private boolean isForceUpdate;
    private NiftyProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        AnalyticsConfig.setChannel(AndroidUtil.getChannel());
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);

        initWidget();
        start();
    }

    /**
     * This is set only after an optional update's URL has been opened, so that returning to this
     * screen continues on to the tabs.
     */
    boolean switching = false;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "qdp");
        // switching is false on the first resume, so no navigation happens until the upgrade check
        // or the dialog leads here.
        if (switching) {
            checkLogin();
        }
    }

    protected void start() {
        timer = System.currentTimeMillis();
        SystemInfoManager.getInstance().checkUpgrade(5000, new SystemInfoManager.UpgradeListener() {
            @Override
            public void onUpgrade(String url, String title, String des, boolean force) {
                // handleUpgrade moves its work onto the UI thread itself, so this callback does
                // not need to be on the main thread.
                isForceUpdate = force;
                handleUpgrade(title, url, des, force, mProgressBar);
            }

            @Override
            public void onError(String message) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        checkLogin();
                    }
                };
                // If the error arrives 500 ms after start, checkLogin is delayed by another 1500
                // ms. At 2500 ms it is posted at once, so the splash always shows for about two
                // seconds.
                timer = System.currentTimeMillis() - timer;
                if (timer > 2000) {
                    mHandler.post(r);
                } else {
                    mHandler.postDelayed(r, 2000 - timer);
                }
            }
        });
    }


    private void checkLogin() {
        // The tabs screen opens once, and on the first run the guide opens above it.
        TabActivity.showActivity(this, 0);
        if (Config.User.isShowGuide()) {
            Config.User.setShowGuide(false);
            GuideActivity.start(this);
        }
        // Finishing removes the splash screen, so pressing Back from the tabs does not return
        // here.
        finish();
    }

    @Override
    public void initWidget() {
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initData() {
    }

    protected void handleUpgrade(final String title, final String apkUrl, final String descriptions, final boolean isForceUpdate, NiftyProgressBar mProgressBar) {
        // The dialog is built and shown on the UI thread, because the upgrade callback may arrive
        // on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NiftyDialog dialog = NiftyDialog.newInstance(LoadingActivity.this)
                        .withTitle(title)
                        .withBtnOKText("更新")
                        .withBtnOkClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Uri uri = Uri.parse(apkUrl);
                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(it);
                                    // A forced update closes this screen after handing off the
                                    // URL. An optional one stays open and sets switching, so
                                    // onResume continues to the tabs when the user returns.
                                    if (isForceUpdate) {
                                        finish();
                                    } else {
                                        switching = true;
                                    }
                                } catch (Exception e) {
                                    // Failures, such as no app being able to view the URI, are
                                    // only printed, and this screen stays where it is.
                                    e.printStackTrace();
                                }
                            }
                        })
                        .withBtnCancleText("取消")
                        .withBtnCancelClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The cancel button continues to the main tabs through the Handler
                                // rather than calling checkLogin directly.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkLogin();
                                    }
                                });
                            }
                        })
                        .withMessage(descriptions)
                        .withCancelListener(new NiftyDialog.OnCancelListener() {
                            @Override
                            public void onCancel() {
                                // Dismissing the dialog continues only for an optional update. A
                                // forced dialog is also made non-cancelable and loses its cancel
                                // button just below.
                                if (!isForceUpdate) {
                                    checkLogin();
                                }
                            }
                        });
                if (isForceUpdate) {
                    dialog.setCancelable(false);
                    dialog.withCancleGone();
                }
                try {
                    // An error from showing the dialog is printed instead of crashing the splash
                    // screen.
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}

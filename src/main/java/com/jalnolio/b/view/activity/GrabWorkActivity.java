/*
 * Shows a job page in a WebView and lets a signed-in foreman claim the job. showActivity packs the
 * page url, title and job id into the Intent. onCreate runs initWidget, initData and initListener
 * in that order, because the last two use the views initWidget finds. WebView callbacks post
 * message 0 (load finished) or 1 (error) to mHandler, which hides the progress layout and toggles
 * the error layout. The isError flag keeps a failed page from counting as loaded, and a successful
 * claim closes this screen and opens WebActivity.
 */
package com.jalnolio.b.view.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.model.Account;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.ToastUtil;
import com.sunny.HttpUtil;
import com.umeng.analytics.MobclickAgent;

public class GrabWorkActivity extends BaseActivity {
    private WebView mWebview;

    private ImageView mBack;
    private TextView mTitle;
    private Button btnGrab;
    private LinearLayout mErrorLayout, llProgress;

    /**
     * Filled from the Intent extras in initData; id is the job key sent with the claim request.
     */
    private String url, title, id;


    public static void showActivity(Context aty, String url, String title, String id) {
        Intent it = new Intent(aty, GrabWorkActivity.class);
        it.putExtra("url", url);
        it.putExtra("title", title);
        it.putExtra("id", id);
        aty.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grab_work);
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void onBackPressed() {
        // When the app was not running and this is not the login page, TabActivity is opened at
        // tab 0.
        if (!App.isAppRun() && !App.isLoginPage()) {
            // Both branches close this screen; only the first then launches TabActivity from it.
            super.onBackPressed();
            TabActivity.showActivity(this, 0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void initWidget() {
        mTitle = (TextView) findViewById(R.id.tvTitle);
        mWebview = (WebView) findViewById(R.id.web_view);
        mBack = (ImageView) findViewById(R.id.tv_go_back);
        btnGrab = (Button) findViewById(R.id.btnGrab);
        mErrorLayout = (LinearLayout) findViewById(R.id.ll_load_error);
        llProgress = (LinearLayout) findViewById(R.id.llProgress);
    }

    @Override
    public void initListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While offline, a retry only toasts and leaves the error layout up. Once
                // connected, the progress layout reappears, isError is cleared so the next
                // onPageFinished counts as success, and the page reloads.
                if (!HttpUtil.isNetworkConnected(getApplicationContext())) {
                    ToastUtil.showLongToast(GrabWorkActivity.this, R.string.check_network_error);
                    mErrorLayout.setVisibility(View.VISIBLE);
                } else {
                    llProgress.setVisibility(View.VISIBLE);
                    isError = false;
                    mWebview.reload();
                }
            }
        });

        btnGrab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Account account = AccountManager.getInstance().getAccount();
                // With no stored account, the login screen opens with -1 and nothing is claimed.
                if (account == null) {
                    LoginActivity.showActivity(GrabWorkActivity.this, -1);
                    return;
                }
                // Any account face other than Foreman gets a one-button dialog and no request is
                // sent.
                if (account.face != Account.Face.Foreman) {
                    NiftyDialog.newInstance(GrabWorkActivity.this).withMessage("只有工长能进行此操作").withCancleGone().show();
                    return;
                }
                llProgress.setVisibility(View.VISIBLE);
                CC.doScramble(id, new SimpleListener<String>() {
                    @Override
                    public void onFinish(String s) {
                        // The isFinishing checks skip UI work when the result arrives after the
                        // screen has begun closing. On success, the returned string is opened in
                        // WebActivity under a fixed success title.
                        if (!isFinishing()) {
                            llProgress.setVisibility(View.GONE);
                            finish();
                            WebActivity.showActivity(GrabWorkActivity.this, s, "抢单成功");
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (!isFinishing()) {
                            NiftyDialog.newInstance(GrabWorkActivity.this).withMessage(message).withCancleGone().show();
                            llProgress.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void initData() {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        id = intent.getStringExtra("id");

        mTitle.setText(title);

        // JavaScript is on and zoom controls are off. Wide viewport with overview mode lets the
        // page lay out at its own width and fit the screen.
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        // setAllowContentAccess needs API 11, matching the TargetApi annotation, so the call is
        // gated by AndroidUtil.hasHoneycomb.
        if (AndroidUtil.hasHoneycomb()) {
            mWebview.getSettings().setAllowContentAccess(true);
        }
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Once the activity is finishing, alerts skip the superclass handling and return
                // false.
                return !isFinishing() ? super.onJsAlert(view, url, message, result) : false;
            }
        });
        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After onReceivedError sets isError, the later onPageFinished for the same load
                // posts nothing, so the error layout stays visible.
                if (!isError) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                isError = true;
                view.stopLoading();
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        });
        llProgress.setVisibility(View.VISIBLE);
        mWebview.loadUrl(url);

        // The load starts even when offline. The toast and error layout are then shown, and the
        // progress layout stays until mHandler gets a message.
        if (!HttpUtil.isNetworkConnected(getApplicationContext())) {
            ToastUtil.showLongToast(this, R.string.check_network_error);
            mErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "sqjm");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebview != null) {
            mWebview.destroy();
        }
    }

    /**
     * Bound to the looper of the thread that constructs the activity. The progress layout is
     * hidden on either message unless the activity is finishing. what 0 hides the error layout and
     * what 1 shows it, each only when it is not already in that state.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                llProgress.setVisibility(View.GONE);
            }
            switch (msg.what) {
                case 0:
                    if (mErrorLayout.getVisibility() == View.VISIBLE) mErrorLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    if (mErrorLayout.getVisibility() == View.GONE) mErrorLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
    /**
     * Set by onReceivedError, cleared only by a retry click, and read in onPageFinished.
     */
    private boolean isError = false;

}

/*
 * Displays web content in a WebView, taken from either a url or an HTML string passed in the
 * Intent. initData prefers the data extra: non-empty HTML goes through loadDataWithBaseURL, and
 * otherwise the url is loaded. WebView callbacks post message 0 or 1 to mHandler, which dismisses
 * the NiftyProgressBar dialog and toggles the error layout. isError stops a failed load that still
 * finishes from clearing the error state. initWidget must run first, since initData shows the
 * dialog created there.
 */
package com.jalnolio.b.view.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.ToastUtil;
import com.sunny.HttpUtil;
import com.umeng.analytics.MobclickAgent;

public class H5Activity extends BaseActivity {
    private WebView mWebview;

    private ImageView mBack;
    private TextView mTitle;
    private LinearLayout mErrorLayout;

    private String url, title, data;
    private NiftyProgressBar mProgressbar;

    /**
     * Puts the HTML text and title in the Intent, and initData renders that HTML instead of
     * loading a url.
     */
    public static void showActivity(Context aty, String data, String mime, String title) {
        Intent it = new Intent(aty, H5Activity.class);
        it.putExtra("data", data);
        it.putExtra("title", title);
        aty.startActivity(it);
    }

    /**
     * Puts only the url and title; with no data extra, initData loads the url.
     */
    public static void showActivity(Context aty, String url, String title) {
        Intent it = new Intent(aty, H5Activity.class);
        it.putExtra("url", url);
        it.putExtra("title", title);
        aty.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void onBackPressed() {
        // Steps the WebView back while it has pages to go back to; otherwise closes the activity.
        if (mWebview.canGoBack()) {
            mWebview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void initWidget() {
        mTitle = (TextView) findViewById(R.id.tvTitle);
        mWebview = (WebView) findViewById(R.id.web_view);
        mBack = (ImageView) findViewById(R.id.tv_go_back);
        mErrorLayout = (LinearLayout) findViewById(R.id.ll_load_error);
        // The loading dialog is built once here and reused by initData and every retry.
        mProgressbar = NiftyProgressBar.newInstance(this).withMessage(getString(R.string.progress_bar_loading_text));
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
                // Offline, a retry only toasts and keeps the error layout. Online, it shows the
                // dialog again, clears isError and reloads.
                if (!HttpUtil.isNetworkConnected(getApplicationContext())) {
                    ToastUtil.showLongToast(H5Activity.this, R.string.check_network_error);
                    mErrorLayout.setVisibility(View.VISIBLE);
                } else {
                    if (mProgressbar != null) mProgressbar.show();
                    isError = false;
                    mWebview.reload();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void initData() {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        data = intent.getStringExtra("data");

        mTitle.setText(title);

        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        if (AndroidUtil.hasHoneycomb()) {
            mWebview.getSettings().setAllowContentAccess(true);
        }
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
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
        mProgressbar.show();
        // An empty or absent data extra falls back to the url. HTML is loaded as UTF-8 text/html
        // with no base url and no history url.
        if (TextUtils.isEmpty(data)) {
            mWebview.loadUrl(url);
        } else {
            mWebview.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }

        // The load has already started when the offline check runs. The toast and error layout
        // appear while the dialog keeps showing until a handler message dismisses it.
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
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's own processing along with the activity.
        mWebview.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebview.destroy();
        if (mProgressbar != null) {
            mProgressbar = null;
        }
        // Drops pending load messages so handleMessage does not touch the views of a destroyed
        // screen.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Dismisses the progress dialog on either message when it is showing. what 0 hides the error
     * layout and what 1 shows it, each only when it is not already in that state.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mProgressbar != null && mProgressbar.isShowing()) {
                mProgressbar.dismiss();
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
     * Set by onReceivedError and cleared by a retry click; onPageFinished reads it to decide
     * whether to report success.
     */
    private boolean isError = false;

}

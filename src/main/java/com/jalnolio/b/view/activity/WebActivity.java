/*
 * Shows a web page in a WebView, loaded either from a URL or from an HTML string, under a title
 * taken from the launch intent. initData configures the WebView and its clients. onPageFinished
 * and onReceivedError post messages to mHandler, which hides the progress layout and then shows or
 * hides the error layout. The isError flag is set on a load error and cleared on a retry tap.
 * While it is set, a later page-finished event cannot hide the error layout. Tapping the error
 * layout retries only when the network is connected.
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
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.ToastUtil;
import com.sunny.HttpUtil;
import com.umeng.analytics.MobclickAgent;

public class WebActivity extends BaseActivity {
  private WebView mWebview;
  private ImageView mBack;
  private LinearLayout mErrorLayout;
  private LinearLayout llProgress;
  private String title;
  private String data;
  private String url;
  /**
   * isError is set by onReceivedError and cleared only by a retry tap, and it gates the success
   * message in onPageFinished.
   */
  private boolean isError = false;
  private TextView mTitle;

  // what == 0: page loaded, what == 1: load failed
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(android.os.Message msg) {
      // The progress layout hides for both outcomes, except once the activity is finishing. Any
      // other what value only hides progress.
      if (!isFinishing()) {
        llProgress.setVisibility(View.GONE);
      }
      switch (msg.what) {
      case 0:
        if (mErrorLayout.getVisibility() == View.VISIBLE) {
          mErrorLayout.setVisibility(View.GONE);
        }
        break;
      case 1:
        if (mErrorLayout.getVisibility() == View.GONE) {
          mErrorLayout.setVisibility(View.VISIBLE);
        }
        break;
      }
    };
  };

  /**
   * This variant passes raw HTML under "data". initData uses it in place of a URL whenever it is
   * non-empty.
   */
  public static void showActivity(Context aty, String data, String mime, String title) {
    Intent it = new Intent(aty, WebActivity.class);
    it.putExtra("data", data);
    it.putExtra("title", title);
    aty.startActivity(it);
  }
  
  public static void showActivity(Context aty, String url, String title) {
    Intent it = new Intent(aty, WebActivity.class);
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
    // When App reports neither isAppRun nor isLoginPage, the normal back handling runs and
    // TabActivity is then started with index 0.
    if (App.isAppRun() || App.isLoginPage()) {
      super.onBackPressed();
    } else {
      super.onBackPressed();
      TabActivity.showActivity(this, 0);
    }
  }

  @Override
  public void initWidget() {
    mTitle = (TextView) findViewById(R.id.tvTitle);
    mWebview = (WebView) findViewById(R.id.web_view);
    mBack = (ImageView) findViewById(R.id.tv_go_back);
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
      public void onClick(View view) {

        // With no connection, the tap only repeats the toast and keeps the error layout visible;
        // no reload is tried.
        if (!HttpUtil.isNetworkConnected(getApplicationContext())) {
          ToastUtil.showLongToast(WebActivity.this, R.string.check_network_error);
          mErrorLayout.setVisibility(View.VISIBLE);
        } else {
          llProgress.setVisibility(View.VISIBLE);
          // The flag is cleared before the reload, so the next onPageFinished can post the success
          // message and hide the error layout.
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
    this.url = intent.getStringExtra("url");
    this.title = intent.getStringExtra("title");
    this.data = intent.getStringExtra("data");
    mTitle.setText(title);
    mWebview.getSettings().setBuiltInZoomControls(false);
    mWebview.getSettings().setJavaScriptEnabled(true);
    mWebview.getSettings().setLoadWithOverviewMode(true);
    // setAllowContentAccess exists only from API 11, which is why it sits behind the version check
    // and the TargetApi annotation.
    if (AndroidUtil.hasHoneycomb()) {
      mWebview.getSettings().setAllowContentAccess(true);
    }
    mWebview.getSettings().setUseWideViewPort(true);
    mWebview.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // An alert that arrives while the activity is finishing is cancelled and reported as
        // handled, so no dialog opens over a closing window.
        if (isFinishing()) {
          result.cancel();
          return true;
        } else {
          return super.onJsAlert(view, url, message, result);
        }

      }
    });

    mWebview.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The success message is skipped after an error, because WebView can also report a failed
        // load as finished, and that report would hide the error layout.
        if (!isError) {
          Message msg = mHandler.obtainMessage();
          msg.what = 0;
          mHandler.sendMessage(msg);
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        isError = true;
        // Loading stops at the first error, and message 1 is posted to show the error layout.
        view.stopLoading();
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        mHandler.sendMessage(msg);
      }
    });
    llProgress.setVisibility(View.VISIBLE);
    // Non-empty data takes priority over the URL. It is loaded as UTF-8 text/html with a null base
    // URL.
    if (TextUtils.isEmpty(this.data)) {
      mWebview.loadUrl(this.url);
    } else {
      mWebview.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }
    // The network check runs after the load has started, so with no connection the error layout
    // shows at once instead of waiting for a WebView error.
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
    // destroy releases the WebView once the activity itself is being destroyed.
    if (mWebview != null)
      mWebview.destroy();
  }

}

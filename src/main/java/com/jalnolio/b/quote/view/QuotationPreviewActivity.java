/*
 * Shows a web page whose URL arrives in the "url" intent extra, in a WebView with JavaScript
 * enabled. A loading progress bar is shown when loading starts and dismissed by the
 * WebViewClient's onPageFinished callback.
 */
package com.jalnolio.b.quote.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.jalnolio.b.R;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyProgressBar;

public class QuotationPreviewActivity extends BaseActivity {

    ImageView ivBack;
    WebView wvPreview;
    String previewURL;
    NiftyProgressBar bar;

    public static void start(Context context, String url) {
        Intent starter = new Intent(context, QuotationPreviewActivity.class);
        starter.putExtra("url", url);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_activity_quotation_preview);
        // initWidget must run first because initData uses both the WebView and the progress bar it
        // creates.
        initWidget();
        initData();
        // The client is installed after loadUrl, but still in the same main-thread pass, so it is
        // in place before page callbacks arrive.
        initListener();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        wvPreview = (WebView) findViewById(R.id.wv_preview);
        bar = NiftyProgressBar.newInstance(this).withMessage("正在加载...");
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        wvPreview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses on each finished page, including any later page the preview navigates
                // to.
                bar.dismiss();
            }

        });

    }

    @Override
    public void initData() {
        // The String stored by start() comes back through getSerializableExtra because String is
        // Serializable.
        previewURL = (String) getIntent().getSerializableExtra("url");
        wvPreview.getSettings().setJavaScriptEnabled(true);
        bar.show();
        wvPreview.loadUrl(previewURL);
    }
}

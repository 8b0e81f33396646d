/*
 * Loads the about-us text when the screen is created and shows a loading placeholder until the
 * reply arrives. The reply comes in off the UI thread, so both callbacks post back with
 * runOnUiThread before touching views. Every failure goes through showError, which sets
 * loadFailed: a null reply, an unsuccessful one, or a network error. The content view's click
 * listener checks that flag and reruns initData, which clears it again.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.parser.AllParser;
import com.jalnolio.common.Protocols;
import com.jalnolio.common.TaskUtil;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.ToastUtil;

import org.json.JSONObject;

/**
 * 关于我们: the text comes from the server (app.system.aboutUs, data.content).
 */
public class AboutUsActivity extends BaseActivity {

    private ImageView ivBack;
    private TextView tvContent;
    /**
     * Set only by showError and cleared at the start of each initData, so a tap during loading or
     * after a success does nothing.
     */
    private boolean loadFailed;

    public static void start(Activity activity) {
        Intent starter = new Intent(activity, AboutUsActivity.class);
        activity.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvContent = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a failed load can be retried by tapping the text.
                if (loadFailed) {
                    initData();
                }
            }
        });
    }

    @Override
    public void initData() {
        loadFailed = false;
        tvContent.setText("正在加载…");
        TaskUtil.newTask(Protocols.getAboutUs(), new TaskUtil.Listener() {
            @Override
            public void onFinish(final JSONObject jsonObject) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonObject != null && AllParser.success(jsonObject)) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            // A successful reply without a data object shows empty text rather
                            // than counting as a failure.
                            tvContent.setText(data == null ? "" : data.optString("content"));
                        } else {
                            // A null reply passes an empty message, which showError accepts
                            // without showing a toast.
                            showError(jsonObject == null ? "" : jsonObject.optString("message"));
                        }
                    }
                });
            }

            @Override
            public void onNetworkError(boolean isTimeoutException) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(getString(R.string.check_network_error));
                    }
                });
            }
        });
    }

    private void showError(String message) {
        // The reply can arrive after the screen is closing; then the text and the flag stay
        // unchanged and no toast appears.
        if (isFinishing()) {
            return;
        }
        loadFailed = true;
        tvContent.setText("加载失败，点击重试");
        if (!TextUtils.isEmpty(message)) {
            ToastUtil.showLongToast(this, message);
        }
    }
}

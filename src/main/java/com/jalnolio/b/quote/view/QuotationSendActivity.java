/*
 * Lets the user send a quotation by email or share its link to WeChat. The intent carries the
 * quotation id, its URL and the client name. initData registers with the WeChat API and keeps the
 * URL in text, finishing when it is absent. The email button passes id and URL on to
 * QuotationSendEmailActivity. The WeChat button builds a webpage message from text, the logged-in
 * account's name and the client name.
 */
package com.jalnolio.b.quote.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.util.Util;
import com.jalnolio.common.view.BaseActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class QuotationSendActivity extends BaseActivity {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Created and registered in regToWx from initData; sendmsg relies on it being set.
     */
    private IWXAPI api;

    ImageView ivBack;
    LinearLayout btnSendEmail, btnSendWeixin;
    /**
     * The quotation URL that the WeChat message links to.
     */
    String text;

    public static void start(Context context, String id, String url, String clientName) {
        Intent starter = new Intent(context, QuotationSendActivity.class);
        starter.putExtra("id", id);
        starter.putExtra("url", url);
        starter.putExtra("clientName", clientName);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_activity_quotation_send);
        // initData runs after initWidget, but only initListener uses the widgets; the WeChat
        // registration in initData has to happen before any share click.
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        btnSendEmail = (LinearLayout) findViewById(R.id.btn_send_email);
        btnSendWeixin = (LinearLayout) findViewById(R.id.btn_send_weixin);

    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuotationSendEmailActivity.start(QuotationSendActivity.this, (String) getIntent().getSerializableExtra("id"), (String) getIntent().getSerializableExtra("url"));
            }
        });

        btnSendWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendmsg();
            }
        });
    }

    @Override
    public void initData() {
        regToWx();
        text = (String) getIntent().getSerializableExtra("url");
        if (text == null) {
            finish();
        }
    }

    private void regToWx() {
        // Builds the API handle with signature checking off, then registers APP_ID so later
        // sendReq calls go out under that app id.
        api = WXAPIFactory.createWXAPI(this, APP_ID, false);
        api.registerApp(APP_ID);
    }

    private void sendmsg() {
        Account account = AccountManager.getInstance().getAccount();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = text; // 自定义的URL
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // The title combines the account's name with the clientName extra from the intent, wrapped
        // in fixed Chinese text.
        msg.title = "工长" + account.name + "为" + (String) getIntent().getSerializableExtra("clientName") + "提供的报价单。";// 自定义的标题
        msg.description = "轻松搞定装修，请您快速查看报价。";// 自定义的描述
        Bitmap thumb = BitmapFactory.decodeResource(getResources(),
                R.drawable.b_weixin_quotation);
        // Converts the decoded drawable bitmap into the byte array form that
        // WXMediaMessage.thumbData holds.
        msg.thumbData = Util.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction string tags this request; see buildTransaction.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, for example "webpage" with a clock
        // value of 12345 gives "webpage12345"; a null type yields just the number.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }
}

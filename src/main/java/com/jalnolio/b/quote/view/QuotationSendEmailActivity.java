/*
 * Sends a quotation to an email address the user types in. The send button trims the input,
 * rejects empty text, checks it against a regex, and only then asks QuoteManager to send the
 * quotation named by the "id" extra. Success shows a toast and closes the screen; an error shows
 * the server message when there is one. The cancel icon clears the field, and the preview link
 * opens QuotationPreviewActivity with the "url" extra.
 */
package com.jalnolio.b.quote.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuotationSendEmailActivity extends BaseActivity{

    ImageView ivBack,ivCancel;
    Button btnSend;
    TextView tvPreview;
    EditText etEmail;

    public static void start(Context context,String id,String url) {
        Intent starter = new Intent(context, QuotationSendEmailActivity.class);
        starter.putExtra("id",id);
        starter.putExtra("url",url);
        context.startActivity(starter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_activity_quotation_send_email);
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        btnSend = (Button) findViewById(R.id.btn_send);
        ivCancel = (ImageView)findViewById(R.id.iv_cancel);
        tvPreview= (TextView)findViewById(R.id.tv_preview);
        etEmail=(EditText)findViewById(R.id.et_email);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String regEx="^([\\w+-])+(\\.[\\w+-]+)*@([\\w-])+((\\.[\\w-]+)+)$";
                // Trimming first makes whitespace-only input count as empty and drops stray spaces
                // before validation.
                String email=etEmail.getText().toString().trim();
                if(TextUtils.isEmpty(email)){
                    ToastUtil.showLongToast(getBaseContext(),"请填写邮箱地址");
                    return;
                }
                Pattern pattern=Pattern.compile(regEx);
                Matcher matcherObj=pattern.matcher(email);
                if(matcherObj.matches()) {
                    // The id extra set by start() names the quotation; the listener decides
                    // whether this screen closes.
                    QuoteManager.getInstance().sendQuotation((String) getIntent().getSerializableExtra("id"), email, new SimpleListener<Object>() {
                        @Override
                        public void onFinish(Object o) {
                            ToastUtil.showLongToast(getBaseContext(), "发送成功");
                            // Closing only happens on success, so after an error the typed address
                            // stays for another try.
                            finish();
                        }

                        @Override
                        public void onError(String message) {
                            // An empty or null error message produces no toast at all.
                            if (!TextUtils.isEmpty(message)) {
                                ToastUtil.showLongToast(getBaseContext(), message);
                            }
                        }
                    });
                }else{
                    ToastUtil.showLongToast(getBaseContext(), "请填写正确的邮箱地址");
                    return;
                }
            }
        });
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etEmail.setText("");
            }
        });
        tvPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuotationPreviewActivity.start(QuotationSendEmailActivity.this,(String)getIntent().getSerializableExtra("url"));
            }
        });
    }

    @Override
    public void initData() {

    }
}

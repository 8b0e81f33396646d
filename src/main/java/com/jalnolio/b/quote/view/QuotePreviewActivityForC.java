/*
 * Shows a demo quotation fetched from QuoteManager in the same list layout as the main preview,
 * with no save or commit. onCreate runs initWidget, initData and initListener in that order.
 * initData sets an empty adapter, shows the progress bar and requests the demo detail, and the
 * callback fills the list and the name, cost and quote-name headers. The editor control does not
 * edit; it opens a dialog that leads to the certification web page.
 */
package com.jalnolio.b.quote.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.b.view.activity.WebActivity;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.common.view.PinnedHeaderExpandableListView;
import com.jalnolio.hive.util.AndroidUtil;

public class QuotePreviewActivityForC extends BaseActivity {

    public static final int STATE_VIEW = 0;
    public static final int STATE_SELECT = 1;
    public static final int STATE_EDIT = 2;

    ImageView ivBack;
    TextView tvTitle;
    /**
     * A TextView here, because this screen inflates its own layout.
     */
    TextView ivEditor;

    PinnedHeaderExpandableListView expList;

    QuotePreviewAdapter adapter;

    View editorHeader;
    View budgetHeader;
    TextView tvQuoteName;

    TextView tvName;
    TextView tvCost;

    /**
     * Takes no extras; the quotation is loaded in initData instead of being passed in.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, QuotePreviewActivityForC.class);
        context.startActivity(starter);
    }


    NiftyProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_activity_preview_c);
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivEditor = (TextView) findViewById(R.id.ivEditor);
        expList = (PinnedHeaderExpandableListView) findViewById(R.id.expList);

        // Headers are added before initData sets the adapter, the order that older ListView
        // versions require.
        editorHeader = getLayoutInflater().inflate(R.layout.b_view_quote_name_header, null);
        expList.addHeaderView(editorHeader);
        budgetHeader = getLayoutInflater().inflate(R.layout.b_view_budget_header, null);
        expList.addHeaderView(budgetHeader);

        tvQuoteName = (TextView) editorHeader.findViewById(R.id.tvQuoteName);
        tvQuoteName = (TextView) editorHeader.findViewById(R.id.tvQuoteName);

        tvName = (TextView) budgetHeader.findViewById(R.id.tvName);
        tvCost = (TextView) budgetHeader.findViewById(R.id.tvCost);

        bar = NiftyProgressBar.newInstance(this).withMessage("正在加载...");

        tvTitle.setText("报价单演示");
    }


    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtil.hideSoftInput(QuotePreviewActivityForC.this);
                finish();
            }
        });

        // No editing is offered on this screen. The dialog's OK button opens the page from
        // CC.getRegisterUpgradeUrl in WebActivity.
        ivEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NiftyDialog.newInstance(QuotePreviewActivityForC.this)
                        .withMessage("成为认证工长后可使用本功能")
                        .withBtnOKText("去认证")
                        .withBtnCancleText("取消")
                        .withBtnOkClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WebActivity.showActivity(QuotePreviewActivityForC.this, CC.getRegisterUpgradeUrl(), "认证升级");
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void initData() {
        // The adapter starts with no rooms, so the list stays empty until the demo detail arrives.
        adapter = new QuotePreviewAdapter(this, expList);
        expList.setAdapter(adapter);
        bar.show();
        QuoteManager.getInstance().getQuotationPreviewDetailForC(new SimpleListener<QuotationDetail>() {
            @Override
            public void onFinish(QuotationDetail quotationDetail) {

                // The bar is dismissed only while it is showing and the screen is not finishing.
                if (null != bar && bar.isShowing() && !QuotePreviewActivityForC.this.isFinishing()) {
                    bar.dismiss();
                }

                // Fills the list and the three header texts from the returned detail.
                adapter.setData(quotationDetail.rooms);
                tvName.setText(quotationDetail.quotation.clientName);
                tvCost.setText("" + quotationDetail.getTotalPrice());
                tvQuoteName.setText(quotationDetail.quotation.name);
            }

            @Override
            public void onError(String message) {
                // On error the bar is taken down and the list stays empty.
                if (null != bar && bar.isShowing() && !QuotePreviewActivityForC.this.isFinishing()) {
                    bar.dismiss();
                }
            }
        });
    }
}

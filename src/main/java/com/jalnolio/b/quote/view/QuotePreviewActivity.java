/*
 * Shows a quotation's rooms and items in a pinned-header expandable list and, depending on the
 * state extra, lets the user save it, commit it to the client, or pick it for editing. start packs
 * the detail, order ID, state and client name into the intent. onCreate then runs initWidget,
 * initData and initListener in that order, because initData fills views that initWidget looks up.
 * Save and commit both show the shared progress bar, call QuoteManager, and on success replace
 * quotationDetail and the adapter's rooms with the detail the callback returns. Selecting sends an
 * import-complete broadcast, closes this screen and opens QuoteEditorActivity with the same data.
 */
package com.jalnolio.b.quote.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.common.view.PinnedHeaderExpandableListView;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.ToastUtil;

import org.json.JSONException;

public class QuotePreviewActivity extends BaseActivity {

    /**
     * Values of the state extra: STATE_VIEW hides every action, STATE_SELECT shows only the select
     * button, STATE_EDIT shows save and commit.
     */
    public static final int STATE_VIEW = 0;
    public static final int STATE_SELECT = 1;
    public static final int STATE_EDIT = 2;

    /**
     * Top-bar controls; initData sets which of ivSelected, ivSave and ivCommit are visible from
     * the state.
     */
    ImageView ivBack;
    TextView tvTitle;
    ImageView ivSelected;
    ImageView ivSave;
    ImageView ivCommit;
    ImageView ivEditor;

    PinnedHeaderExpandableListView expList;

    /**
     * Built in initData; the save and commit callbacks push the returned rooms into it.
     */
    QuotePreviewAdapter adapter;

    View editorHeader;
    View budgetHeader;
    TextView tvQuoteName;

    TextView tvName;
    TextView tvCost;

    /**
     * The quotation on screen, read from the intent and then replaced by the detail that a
     * successful save or commit returns.
     */
    QuotationDetail quotationDetail;

    private String orderID;
    private String clientName;
    /**
     * Read only in initData, where it picks the visible buttons.
     */
    private int state;

    /**
     * The extra keys here must match the ones initData reads, and the detail must be serializable
     * because initData reads it back with getSerializableExtra.
     */
    public static void start(Context context, QuotationDetail quotationDetail, String orderID, int state, String clientName) {
        Intent starter = new Intent(context, QuotePreviewActivity.class);
        starter.putExtra("quotationDetail", quotationDetail);
        starter.putExtra("orderID", orderID);
        starter.putExtra("state", state);
        starter.putExtra("clientName", clientName);
        context.startActivity(starter);
    }

    /**
     * One progress bar shared by save and commit; each callback checks isShowing before dismissing
     * it and applying the result.
     */
    NiftyProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_activity_preview);
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivSelected = (ImageView) findViewById(R.id.ivSelected);
        ivSave = (ImageView) findViewById(R.id.ivSave);
        ivCommit = (ImageView) findViewById(R.id.ivCommit);
        ivEditor = (ImageView) findViewById(R.id.ivEditor);
        expList = (PinnedHeaderExpandableListView) findViewById(R.id.expList);

        // Both headers are added here, before initData sets the adapter, because on older Android
        // versions ListView rejects addHeaderView once an adapter is set. The quote-name header
        // comes first and the budget header sits below it.
        editorHeader = getLayoutInflater().inflate(R.layout.b_view_quote_name_header, null);
        expList.addHeaderView(editorHeader);
        budgetHeader = getLayoutInflater().inflate(R.layout.b_view_budget_header, null);
        expList.addHeaderView(budgetHeader);

        tvQuoteName = (TextView) editorHeader.findViewById(R.id.tvQuoteName);
        tvQuoteName = (TextView) editorHeader.findViewById(R.id.tvQuoteName);

        // Client name and total cost belong to the budget header, not the activity layout, so they
        // are looked up inside that inflated view.
        tvName = (TextView) budgetHeader.findViewById(R.id.tvName);
        tvCost = (TextView) budgetHeader.findViewById(R.id.tvCost);

        bar = NiftyProgressBar.newInstance(this).withMessage("正在加载...");

        // INVISIBLE rather than GONE, so the editor icon still takes its space in the layout.
        ivEditor.setVisibility(View.INVISIBLE);
        tvTitle.setText("报价单预览");
    }


    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the keyboard as this screen goes away.
                AndroidUtil.hideSoftInput(QuotePreviewActivity.this);
                finish();
            }
        });

        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved when there is no detail or it has no rooms; a toast tells the
                // user instead.
                if (quotationDetail == null ||
                        quotationDetail.rooms == null ||
                        quotationDetail.rooms.size() <= 0) {
                    ToastUtil.showLongToast(QuotePreviewActivity.this, "报价单为空，不能进行保存");
                } else {
                    // An empty quotation id means there is no stored quotation to overwrite, so it
                    // is saved straight away. With an id, the dialog first asks whether to
                    // overwrite the stored quotation.
                    if (TextUtils.isEmpty(quotationDetail.quotation.id)) {
                        saveData();
                    } else {
                        NiftyDialog.newInstance(QuotePreviewActivity.this)
                                .withMessage("是否保存并覆盖原报价单？")
                                .withBtnOkClick(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        saveData();
                                    }
                                })
                                .show();
                    }
                }
            }
        });

        ivSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The broadcast reaches any registered receiver before this screen closes. finish
                // only schedules the close, so the start call that follows still uses this
                // activity as its context.
                Intent intent = new Intent("com.jalnolio.b.IMPORT_COMPLETE");
                sendBroadcast(intent);
                finish();
                QuoteEditorActivity.start(QuotePreviewActivity.this, quotationDetail, orderID, clientName);
            }
        });

        ivCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "确认将该报价单提交给业主？";
                // haveZeroItem only changes the confirmation text; the commit is allowed either
                // way.
                boolean haveZeroItem = false;
                if (quotationDetail == null || quotationDetail.rooms == null || quotationDetail.rooms.size() <= 0) {
                    ToastUtil.showLongToast(QuotePreviewActivity.this, "报价单为空，不能提交业主");
                } else {

                    // A room whose total is zero, or any item priced at zero, sets the flag.
                    // Example: rooms totalling 350 and 0 set it at the second room, and the outer
                    // loop stops there.
                    for (QuotationDetail.Room room : quotationDetail.rooms) {
                        if (room.getTotalPrice() == 0) {
                            haveZeroItem = true;
                            break;
                        }
                        if (room.items != null) {
                            for (QuotationDetail.RoomItem item : room.items) {
                                if (item.getPrice() == 0) {
                                    haveZeroItem = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (haveZeroItem) {
                        msg = "报价单中存在报价为零的项目，您确定提交业主？";
                    }

                    NiftyDialog.newInstance(QuotePreviewActivity.this)
                            .withMessage(msg)
                            .withBtnOkClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The bar stays up until a callback or the JSONException
                                    // branch dismisses it.
                                    bar.show();

                                    try {
                                        QuoteManager.getInstance().commitQuotation(quotationDetail.quotation.id, orderID, quotationDetail.quotation.name, quotationDetail.rooms, new SimpleListener<QuotationDetail>() {
                                            @Override
                                            public void onFinish(QuotationDetail quotationDetail) {
                                                // The result is applied only while this screen is
                                                // alive and the bar is still showing. The returned
                                                // detail then replaces quotationDetail and the list
                                                // rows, and CC.resetUnsignedRefreshTime is called.
                                                if (!isFinishing()) {
                                                    if (null != bar && bar.isShowing()) {
                                                        bar.dismiss();
                                                        ToastUtil.showLongToast(QuotePreviewActivity.this, "提交业主成功");
                                                        QuotePreviewActivity.this.quotationDetail = quotationDetail;
                                                        adapter.setData(quotationDetail.rooms);
                                                        CC.resetUnsignedRefreshTime();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onError(String message) {
                                                if (!isFinishing()) {
                                                    if (null != bar && bar.isShowing()) {
                                                        bar.dismiss();
                                                        ToastUtil.showLongToast(QuotePreviewActivity.this, message);
                                                    }
                                                }
                                            }
                                        });
                                    } catch (JSONException e) {
                                        // commitQuotation can throw JSONException; the exception
                                        // is logged and the bar is taken down so the screen can be
                                        // used again.
                                        e.printStackTrace();
                                        if (!isFinishing() && null != bar && bar.isShowing()) {
                                            bar.dismiss();
                                        }
                                    }
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Sends the current quotation id (empty for a new quotation), orderID, name and rooms to
     * QuoteManager; both callers have already checked that rooms is not empty.
     */
    private void saveData() {
        try {
            bar.show();
            QuoteManager.getInstance().saveQuotation(
                    quotationDetail.quotation.id,
                    orderID,
                    quotationDetail.quotation.name,
                    quotationDetail.rooms,
                    new SimpleListener<QuotationDetail>() {
                        @Override
                        public void onFinish(QuotationDetail quotationDetail) {
                            // Same gate as the commit callback: only a live screen with the bar
                            // still up takes the returned detail into the field and the adapter.
                            if (!isFinishing()) {
                                if (null != bar && bar.isShowing()) {
                                    bar.dismiss();
                                    ToastUtil.showLongToast(QuotePreviewActivity.this, "保存成功");
                                    QuotePreviewActivity.this.quotationDetail = quotationDetail;
                                    adapter.setData(quotationDetail.rooms);
                                    CC.resetUnsignedRefreshTime();
                                }
                            }
                        }

                        @Override
                        public void onError(String message) {
                            if (!isFinishing()) {
                                if (null != bar && bar.isShowing()) {
                                    bar.dismiss();
                                    ToastUtil.showLongToast(QuotePreviewActivity.this, message);
                                }
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void initData() {
        // The state extra defaults to STATE_EDIT, the editable mode, when the caller leaves it out.
        // quotationDetail is used without a null check below, so callers must always pass one.
        quotationDetail = (QuotationDetail) getIntent().getSerializableExtra("quotationDetail");
        orderID = getIntent().getStringExtra("orderID");
        clientName = getIntent().getStringExtra("clientName");
        state = getIntent().getIntExtra("state", STATE_EDIT);

        // The pinned header is inflated from the group row layout, so the header that the adapter
        // fills in configureHeader looks like a group row. expList is passed as parent with attach
        // set to false, which gives the header its layout params without adding it to the list.
        expList.setHeaderView(getLayoutInflater()
                .inflate(R.layout.b_item_quote_preview_group,
                        expList, false));
        adapter = new QuotePreviewAdapter(this, expList);
        expList.setAdapter(adapter);
        // The rooms become the list's groups.
        adapter.setData(quotationDetail.rooms);

        // A client name from the intent takes priority; otherwise the name stored in the quotation
        // is shown.
        if (TextUtils.isEmpty(clientName)) {
            tvName.setText(quotationDetail.quotation.clientName);
        } else {
            tvName.setText(clientName);
        }

        // Concatenating with an empty string turns the total into text.
        tvCost.setText("" + quotationDetail.getTotalPrice());

        tvQuoteName.setText(quotationDetail.quotation.name);

        // Any other state value leaves the three buttons as the layout defines them.
        switch (state) {
            case STATE_VIEW:
                ivSave.setVisibility(View.INVISIBLE);
                ivCommit.setVisibility(View.INVISIBLE);
                ivSelected.setVisibility(View.INVISIBLE);
                break;
            case STATE_SELECT:
                ivSave.setVisibility(View.INVISIBLE);
                ivCommit.setVisibility(View.INVISIBLE);
                ivSelected.setVisibility(View.VISIBLE);
                break;
            case STATE_EDIT:
                ivSave.setVisibility(View.VISIBLE);
                ivCommit.setVisibility(View.VISIBLE);
                ivSelected.setVisibility(View.INVISIBLE);
                break;
        }
    }
}

/*
 * Lets the user pick one sub-item from the base quote template and returns it to the caller.
 * initData shows a progress bar, requests the template from QuoteManager, and attaches an empty
 * TemplatePreviewAdapter. The load callback fills the adapter and keeps the detail, so a later
 * child click can look up the tapped item. A child click returns that item under "item" with
 * result code 1001, the same extra key and result code that AddSecondLevelQuoteItemActivity uses.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.manager.BaseTemplateListener;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.common.view.PinnedHeaderExpandableListView;
import com.jalnolio.hive.util.ToastUtil;

public class ChooseQuoteActivity extends BaseActivity {

    ImageView ivBack;
    TextView tvTitle;
    PinnedHeaderExpandableListView expList;
    TemplatePreviewAdapter adapter;
    NiftyProgressBar bar;
    TemplateDetail detail;

    /**
     * Uses the same request code, 1000, as the add-item screen.
     */
    public static void start(Activity context) {
        Intent starter = new Intent(context, ChooseQuoteActivity.class);
        context.startActivityForResult(starter, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.b_activity_choose_quote);
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        expList = (PinnedHeaderExpandableListView) findViewById(R.id.expList);
        // The progress bar is built here so that initData can show it.
        bar = NiftyProgressBar.newInstance(this).withMessage("正在加载...");
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        expList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                // Group and child positions index directly into detail.rooms and each room's
                // items, so they must follow the order the adapter was given. detail is set only
                // once the template has loaded.
                TemplateDetail.RoomItem item = detail.rooms.get(groupPosition).items.get(childPosition);
                Intent intent = new Intent();
                intent.putExtra("item", item);
                setResult(1001, intent);
                finish();
                return false;
            }
        });
    }

    @Override
    public void initData() {
        // Asynchronous load. The adapter is created further down, so this callback relies on it
        // having been assigned by the time it runs. The bar is shown first so the callbacks can
        // dismiss it.
        bar.show();
        QuoteManager.getInstance().getBase(new BaseTemplateListener() {
            @Override
            public void onFinish(TemplateDetail detail, String note) {
                // The dismissal is skipped while the activity is finishing, but the data is still
                // stored and handed to the adapter.
                if (!isFinishing()) {
                    if (bar != null && bar.isShowing()) {
                        bar.dismiss();
                    }
                }
                ChooseQuoteActivity.this.detail = detail;
                adapter.setData(detail.rooms);
            }

            @Override
            public void onError(String message) {
                if (!isFinishing()) {
                    if (bar != null && bar.isShowing()) {
                        bar.dismiss();
                    }
                }
                // On error the list stays empty, and the message passed to onError is shown as a
                // toast.
                ToastUtil.showLongToast(ChooseQuoteActivity.this, message);
            }
        });

        // The pinned header is inflated from the group item layout with expList as its parent but
        // is not attached to it.
        expList.setHeaderView(getLayoutInflater().inflate(R.layout.b_item_quote_preview_group, expList, false));
        adapter = new TemplatePreviewAdapter(this, expList);
        expList.setAdapter(adapter);
    }
}

/*
 * Hosts two tabs for importing into a project: one shows QuoteImportFragment and the other shows
 * QuoteTemplateImportFragment, both inside the fraContent frame. The Project passed to start is
 * read back in initData and handed to whichever fragment is created, so onCreate must run initData
 * before initContent. The only tab state is isTabImportQuoteTemplateSelected. Both tab click
 * handlers set it and call showIndex, which restyles the tabs and swaps the fragment. A broadcast
 * receiver registered in initData lets the activity close when an import completes, and onDestroy
 * unregisters it.
 */
package com.jalnolio.b.quote.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.Project;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.AndroidUtil;

public class HouseTypeSelectActivity extends BaseActivity {

    ImageView ivBack;
    RelativeLayout rlTitle;
    TextView tvTabImportQuote;
    TextView tvTabImportQuoteTemplate;
    FrameLayout fraContent;
    /**
     * Starts as true, so the template tab is the one shown when the activity opens.
     */
    boolean isTabImportQuoteTemplateSelected = true;
    private TextPaint tpTabImportQuote;
    private TextPaint tpTabImportQuoteTemplate;
    /**
     * Each fragment is created the first time its tab is selected, and the same instance is put
     * back into the frame on later switches.
     */
    QuoteImportFragment quoteImportFragment;
    QuoteTemplateImportFragment quoteTemplateImportFragment;
    QuoteImportBroadcastReceiver receiver;
    Project project;

    /**
     * Stores the project under the key "project", which initData reads back with
     * getSerializableExtra.
     */
    public static void start(Context context, Project project) {
        Intent starter = new Intent(context, HouseTypeSelectActivity.class);
        starter.putExtra("project", project);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_activity_housetype_select);
        initWidget();
        initListener();
        // Must come before initContent, because showIndex builds the first fragment from project,
        // which would still be null otherwise.
        initData();
        initContent();
    }

    private void initContent() {
        showIndex();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
        tvTabImportQuote = (TextView) findViewById(R.id.tvTabImportQuote);
        tvTabImportQuoteTemplate = (TextView) findViewById(R.id.tvTabImportQuoteTemplate);
        fraContent = (FrameLayout) findViewById(R.id.fraContent);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtil.hideSoftInput(HouseTypeSelectActivity.this);
                finish();
            }
        });

        tvTabImportQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTabImportQuoteTemplateSelected = false;
                showIndex();
            }
        });

        tvTabImportQuoteTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTabImportQuoteTemplateSelected = true;
                showIndex();
            }
        });
    }

    private void showIndex() {
        if (isTabImportQuoteTemplateSelected) {
            tvTabImportQuoteTemplate.setTextColor(getResources().getColor(R.color.dark_red));
            tvTabImportQuote.setTextColor(getResources().getColor(R.color.light_grey));

            // Bolding goes through each tab's TextPaint, so the selected tab is drawn fake-bold
            // and the other is set back to normal weight.
            tpTabImportQuoteTemplate = tvTabImportQuoteTemplate.getPaint();
            tpTabImportQuoteTemplate.setFakeBoldText(true);
            tpTabImportQuote = tvTabImportQuote.getPaint();
            tpTabImportQuote.setFakeBoldText(false);

            if (quoteTemplateImportFragment == null) {
                quoteTemplateImportFragment = QuoteTemplateImportFragment.newInstance(project);
            }
        } else {
            tvTabImportQuoteTemplate.setTextColor(getResources().getColor(R.color.light_grey));
            tvTabImportQuote.setTextColor(getResources().getColor(R.color.dark_red));

            tpTabImportQuote = tvTabImportQuote.getPaint();
            tpTabImportQuote.setFakeBoldText(true);
            tpTabImportQuoteTemplate = tvTabImportQuoteTemplate.getPaint();
            tpTabImportQuoteTemplate.setFakeBoldText(false);

            if (quoteImportFragment == null) {
                quoteImportFragment = QuoteImportFragment.newInstance(project);
            }
        }

        // replace removes whatever fragment fraContent holds before adding the selected one.
        // commitAllowingStateLoss lets the swap go through even if the activity state has already
        // been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fraContent, isTabImportQuoteTemplateSelected ? quoteTemplateImportFragment : quoteImportFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void initData() {
        project = (Project) getIntent().getSerializableExtra("project");

        // The activity closes itself when an "com.jalnolio.b.IMPORT_COMPLETE" broadcast arrives, so
        // a finished import in either tab returns to the caller.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalnolio.b.IMPORT_COMPLETE");
        receiver = new QuoteImportBroadcastReceiver();
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver is assigned in initData, and the null check covers an activity destroyed before
        // that assignment.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    class QuoteImportBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}

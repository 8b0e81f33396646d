/*
 * Hosts three tabs (quotations, templates and a base demo) that take turns in one fragment
 * container, for an optional project passed in the launching intent. initData turns that project
 * into measureID, using "-1" when there is none. initContent builds all three fragments once, and
 * tabReplace swaps them in, recolours the tabs and shows or hides the add button. mFragmentPage
 * records the current tab, and the add button's click reads it to choose what to open. The overlay
 * rl is a one-time guide per tab, controlled by two flags in a private preferences file named
 * after TAG.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.Project;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.App;

public class QuotationManageActivity extends BaseActivity {

    /**
     * Used as the SharedPreferences file name that holds both guide flags, so renaming it makes
     * every guide show again.
     */
    private static final String TAG = "QuotationManageActivity";
    private static final int PAGE_QUOTATIONS = 0;
    private static final int PAGE_TEMPLATES = 1;
    private static final int PAGE_BASE = 2;
    public static final String IS_SHOW_QUOTATIONS_GUIDE = "isShowQuotationGiude";
    public static final String IS_SHOW_TEMPLATES_GUIDE = "isShowTemplateGiude";

    private ImageView ivBack, ivAdd;
    private TextView tabQuotation, tabQuoteTemplate, tabQuoteGuide, tvTitleName;
    /**
     * Current tab, one of the PAGE_ constants; set by initContent and tabReplace, read by the add
     * button listener.
     */
    private int mFragmentPage;
    private QuotationFragment mQuotationFragment;
    private QuoteTempletFragment mQuoteTempletFragment;
    private QuoteDemoFragment mQuoteGuideFragment;

    /**
     * Either the project's measureID or the "-1" sentinel; checked by tabReplace and passed to
     * QuotationFragment.
     */
    String measureID;
    Project project;
    TextView tvAddText;
    RelativeLayout rl;

    public static void start(Activity context) {
        Intent starter = new Intent(context, QuotationManageActivity.class);
        context.startActivity(starter);
    }

    public static void start(Activity context, Project project) {
        Intent starter = new Intent(context, QuotationManageActivity.class);
        starter.putExtra("project", project);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_activity_quotation_manage);
        // Order matters: initData must set measureID before initContent passes it to
        // QuotationFragment. initWidget must also run before the listeners and tabReplace touch
        // the views.
        initData();
        initWidget();
        initContent();
        initListener();
        // Opens on the quotations tab, which may show its guide overlay on first launch.
        tabReplace(PAGE_QUOTATIONS);

    }

    public void initContent() {
        mFragmentPage = PAGE_QUOTATIONS;
        mQuotationFragment = QuotationFragment.newInstance(measureID);
        mQuoteTempletFragment = QuoteTempletFragment.newInstance();
        mQuoteGuideFragment = QuoteDemoFragment.newInstance();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivAdd = (ImageView) findViewById(R.id.ivAdd);
        tabQuotation = (TextView) findViewById(R.id.tab_quotation);
        tabQuoteTemplate = (TextView) findViewById(R.id.tab_quote_templet);
        tabQuoteGuide = (TextView) findViewById(R.id.tab_quote_guide);
        tvTitleName = (TextView) findViewById(R.id.tv_title_name);
        tvAddText = (TextView) findViewById(R.id.tv_addtext);
        rl = (RelativeLayout) findViewById(R.id.rl);

    }

    @Override
    public void initData() {
        project = (Project) getIntent().getSerializableExtra("project");
        if (project == null) {
            // "-1" marks "no project": tabReplace then skips the quotations guide and hides the
            // add button on that tab.
            measureID = "-1";
        } else {
            measureID = project.measureID;
        }
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the quotations and templates tabs have add actions; on PAGE_BASE neither
                // branch runs, and tabReplace hides the button there anyway.
                if (mFragmentPage == PAGE_QUOTATIONS) {
                    // Reads the project from the intent again rather than from the field; both
                    // come from the same extra.
                    HouseTypeSelectActivity.start(QuotationManageActivity.this, (Project) getIntent()
                            .getSerializableExtra("project"));
                }
                if (mFragmentPage == PAGE_TEMPLATES) {
                    TemplateEditorActivity.start(QuotationManageActivity.this);
                }
            }
        });
        tabQuotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabReplace(PAGE_QUOTATIONS);
            }
        });
        tabQuoteTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabReplace(PAGE_TEMPLATES);
            }
        });
        tabQuoteGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabReplace(PAGE_BASE);
            }
        });
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap on the guide overlay hides it; the preference was already cleared when
                // it was shown, so it does not come back.
                rl.setVisibility(View.GONE);
            }
        });
    }

    private void tabReplace(int page) {
        mFragmentPage = page;
        // Each case sets the active tab to dark red and the other two to light grey, then replaces
        // the container with the matching prebuilt fragment. Fragment instances are reused, not
        // recreated, on each switch.
        switch (mFragmentPage) {
            case PAGE_QUOTATIONS:
                // The quotations guide is only offered when a real project was passed.
                if (!measureID.equals("-1")) {
                    checkLoginQuotations();
                }
                tabQuotation.setTextColor(getResources().getColor(R.color.dark_red));
                tabQuoteTemplate.setTextColor(getResources().getColor(R.color.light_grey));
                tabQuoteGuide.setTextColor(getResources().getColor(R.color.light_grey));
                ivAdd.setVisibility(View.VISIBLE);
                // With no project there is nothing to create a quotation for, so the add button is
                // hidden again after being made visible.
                if (measureID.equals("-1")) {
                    ivAdd.setVisibility(View.INVISIBLE);
                }
                // commitAllowingStateLoss lets the switch go through even after the activity has
                // saved its state, accepting that the change may be lost on restore.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fra_quotation_manage_content, mQuotationFragment)
                        .commitAllowingStateLoss();
                break;
            case PAGE_TEMPLATES:
                checkLoginTemplates();
                tabQuotation.setTextColor(getResources().getColor(R.color.light_grey));
                tabQuoteTemplate.setTextColor(getResources().getColor(R.color.dark_red));
                tabQuoteGuide.setTextColor(getResources().getColor(R.color.light_grey));
                ivAdd.setVisibility(View.VISIBLE);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fra_quotation_manage_content, mQuoteTempletFragment)
                        .commitAllowingStateLoss();
                break;
            case PAGE_BASE:
                tabQuotation.setTextColor(getResources().getColor(R.color.light_grey));
                tabQuoteTemplate.setTextColor(getResources().getColor(R.color.light_grey));
                tabQuoteGuide.setTextColor(getResources().getColor(R.color.dark_red));
                ivAdd.setVisibility(View.INVISIBLE);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fra_quotation_manage_content, mQuoteGuideFragment)
                        .commitAllowingStateLoss();
                break;
        }

    }

    private void checkLoginQuotations() {
        // The flag defaults to true, so the guide shows on the first visit. It is then written
        // false with a synchronous commit before the overlay is shown, so later visits skip it.
        if (App.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).getBoolean(IS_SHOW_QUOTATIONS_GUIDE, true)) {
            App.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE)
                    .edit().putBoolean(IS_SHOW_QUOTATIONS_GUIDE, false)
                    .commit();

            rl.setVisibility(View.VISIBLE);
            tvAddText.setText("新建报价");

        }
    }

    /**
     * Same one-shot pattern as checkLoginQuotations, using the templates flag and the template
     * guide text; unlike quotations it runs whether or not a project was passed.
     */
    private void checkLoginTemplates() {
        if (App.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).getBoolean(IS_SHOW_TEMPLATES_GUIDE, true)) {
            App.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE)
                    .edit().putBoolean(IS_SHOW_TEMPLATES_GUIDE, false)
                    .commit();

            rl.setVisibility(View.VISIBLE);
            tvAddText.setText("新建模板");
        }
    }
}

package com.jalnolio.b.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.view.DFragmentTabHost;
import com.jalnolio.b.view.fragment.HomeFragment;
import com.jalnolio.b.view.fragment.MessageFragment;
import com.jalnolio.b.view.fragment.MyCustomersFragment;
import com.jalnolio.b.view.fragment.MyselfClubFragment;
import com.jalnolio.common.im.IMEngine;
import com.jalnolio.common.view.BaseActivity;

/**
 * The main screen: four tabs, home, my customers, messages and me.
 */
public class TabActivity extends BaseActivity implements IMEngine.ErrorListener {

    /**
     * FRAGMENTS and LABELS are parallel. Index i is the tab's fragment, its label, and its tag
     * String.valueOf(i).
     */
    private static final Class<?>[] FRAGMENTS = {HomeFragment.class, MyCustomersFragment.class,
            MessageFragment.class, MyselfClubFragment.class};
    private static final String[] LABELS = {"首页", "我的客户", "消息", "我"};

    private DFragmentTabHost mTabHost;

    /**
     * A running TabActivity is brought to the front, closing the screens above it, and gets the
     * tab through onNewIntent.
     */
    public static void showActivity(Context context, int tab) {
        Intent it = new Intent(context, TabActivity.class);
        it.putExtra("tab", tab);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        IMEngine.setErrorLogin(this);
        initWidget();
        // initListener runs before initData, so the allow check is installed before any tab is
        // added or selected.
        initListener();
        initData();
    }

    /**
     * The chat server refused the saved account (on the socket thread): log out and log in again.
     */
    @Override
    public void onLoginError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread. The account is cleared before the login screen opens.
                AccountManager.getInstance().logout();
                LoginActivity.showActivity(TabActivity.this);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept so a later getIntent() sees the newest tab, not the launching one.
        setIntent(intent);
        // A missing extra selects tab 0, home.
        mTabHost.setCurrentTab(intent.getIntExtra("tab", 0));
    }

    @Override
    public void initWidget() {
        mTabHost = (DFragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // A null divider removes the lines between tab indicators.
        mTabHost.getTabWidget().setDividerDrawable(null);
    }

    @Override
    public void initListener() {
        mTabHost.setAllow(new DFragmentTabHost.Allow() {
            @Override
            public boolean allow(int index) {
                // My customers and messages need an account: login opens with the tab as its
                // flag, and after login it brings the user back to that tab.
                if ((index == 1 || index == 2) && AccountManager.getInstance().getAccount() == null) {
                    LoginActivity.showActivity(TabActivity.this, index);
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    public void initData() {
        for (int i = 0; i < FRAGMENTS.length; i++) {
            // Inflated without a parent, because the tab widget attaches it.
            View indicator = getLayoutInflater().inflate(R.layout.view_tab_indicator, null);
            ((TextView) indicator.findViewById(R.id.tvTabLabel)).setText(LABELS[i]);
            mTabHost.addTab(mTabHost.newTabSpec(String.valueOf(i)).setIndicator(indicator), FRAGMENTS[i], null);
        }
        mTabHost.setCurrentTab(getIntent().getIntExtra("tab", 0));
    }
}

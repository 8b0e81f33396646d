package com.jalnolio.b.view.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.common.view.BaseFragment;

/**
 * 我的客户：已签约和未签约两个列表，标题上的两个按钮切换
 */
public class MyCustomersFragment extends BaseFragment implements View.OnClickListener {

    private static final int SIGNED = 0;
    private static final int UNSIGNED = 1;
    private static final String TAG_SIGNED = "signed";
    private static final String TAG_UNSIGNED = "unsigned";

    private TextView tvSigned;
    private TextView tvUnsigned;

    private SignedCustomersFragment mSignedFragment;
    private UnSignedCustomersFragment mUnSignedFragment;
    private int select = SIGNED;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_customers, null);
        if (savedInstanceState != null) {
            select = savedInstanceState.getInt("select", SIGNED);
        }
        initWidget(view);
        initData();
        initListener();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("select", select);
    }

    private void initWidget(View view) {
        tvSigned = (TextView) view.findViewById(R.id.tv_signed);
        tvUnsigned = (TextView) view.findViewById(R.id.tv_unsigned);
    }

    private void initData() {
        // 子fragment在切换底部tab时保留，重建视图时只需要重新显示
        FragmentManager fm = getChildFragmentManager();
        mSignedFragment = (SignedCustomersFragment) fm.findFragmentByTag(TAG_SIGNED);
        mUnSignedFragment = (UnSignedCustomersFragment) fm.findFragmentByTag(TAG_UNSIGNED);
        FragmentTransaction ft = fm.beginTransaction();
        if (mSignedFragment == null) {
            mSignedFragment = SignedCustomersFragment.newInstance();
            ft.add(R.id.fl_customers, mSignedFragment, TAG_SIGNED);
        }
        if (mUnSignedFragment == null) {
            mUnSignedFragment = UnSignedCustomersFragment.newInstance();
            ft.add(R.id.fl_customers, mUnSignedFragment, TAG_UNSIGNED);
        }
        ft.commit();
        initTitle();
    }

    private void initListener() {
        tvSigned.setOnClickListener(this);
        tvUnsigned.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_signed:
                if (select != SIGNED) {
                    select = SIGNED;
                    initTitle();
                }
                break;
            case R.id.tv_unsigned:
                if (select != UNSIGNED) {
                    select = UNSIGNED;
                    initTitle();
                }
                break;
        }
    }

    private void initTitle() {
        tvSigned.setTextColor(getResources().getColor(android.R.color.white));
        tvSigned.setBackgroundResource(android.R.color.transparent);
        tvUnsigned.setTextColor(getResources().getColor(android.R.color.white));
        tvUnsigned.setBackgroundResource(android.R.color.transparent);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (select == SIGNED) {
            tvSigned.setTextColor(getResources().getColor(R.color.dark_red));
            tvSigned.setBackgroundResource(R.drawable.customer_tab_left_selected);
            ft.show(mSignedFragment).hide(mUnSignedFragment);
        } else {
            tvUnsigned.setTextColor(getResources().getColor(R.color.dark_red));
            tvUnsigned.setBackgroundResource(R.drawable.customer_tab_right_selected);
            ft.show(mUnSignedFragment).hide(mSignedFragment);
        }
        ft.commit();
    }
}

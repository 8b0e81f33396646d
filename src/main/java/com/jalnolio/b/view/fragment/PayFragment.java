/*
 * Shows six pay-range options as bordered text buttons, outlines the one that matches the label
 * passed to newInstance, and reports a tapped option to the host activity. onAttach captures the
 * host as an OnPaySelectListener. The view is inflated once and cached in rootView. initWidget,
 * initData and initListener must run in that order, because the later two use the buttons and
 * stroke values the first one sets. A tap on the rl area does not report a value; it calls
 * initOption on RecruitJobActivity instead.
 */
package com.jalnolio.b.view.fragment;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.view.activity.RecruitJobActivity;
import com.jalnolio.common.view.BaseFragment;

public class PayFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private OnPaySelectListener listener;
    /**
     * Holds the currently chosen label. newInstance sets it and each option tap overwrites it. It
     * must be non-null when the view is first created, because initData switches on it and a
     * switch on a null String throws NullPointerException.
     */
    private String mPay;
    private TextView tvBtn1, tvBtn2, tvBtn3, tvBtn4, tvBtn5, tvBtn6;
    private RelativeLayout rl;
    /**
     * Border width in pixels, as GradientDrawable.setStroke expects. strokeColor marks the
     * selected option and strokeColorInit marks the others.
     */
    private int strokeWidth;
    private int strokeColor;
    private int strokeColorInit;

    /**
     * The label is stored in a plain field rather than in fragment arguments, so only instances
     * made through this method carry it.
     */
    public static PayFragment newInstance(String pay) {
        PayFragment fragment = new PayFragment();
        fragment.mPay = pay;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement OnPaySelectListener.
        listener = (OnPaySelectListener) activity;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept for the fragment's lifetime, so widgets are looked up, styled
        // and bound only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_pay, null);
            initWidget();
            initData();
            initListener();
        } else {
            // On later calls the cached view may still be inside its previous container. A view
            // can have only one parent, so it is removed here before being returned to be added
            // again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initWidget() {
        strokeWidth = 1;
        strokeColor = getResources().getColor(R.color.dark_red);
        strokeColorInit = getResources().getColor(R.color.light_grey);

        tvBtn1 = (TextView) rootView.findViewById(R.id.tvOption3_1);
        tvBtn2 = (TextView) rootView.findViewById(R.id.tvOption3_2);
        tvBtn3 = (TextView) rootView.findViewById(R.id.tvOption3_3);
        tvBtn4 = (TextView) rootView.findViewById(R.id.tvOption3_4);
        tvBtn5 = (TextView) rootView.findViewById(R.id.tvOption3_5);
        tvBtn6 = (TextView) rootView.findViewById(R.id.tvOption3_6);

        rl = (RelativeLayout) rootView.findViewById(R.id.rl);

        // Each button background must be a GradientDrawable or the cast fails. All six get the
        // grey border first, so initData only has to recolor the selected one.
        GradientDrawable gd = (GradientDrawable) tvBtn1.getBackground();
        gd.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gd1 = (GradientDrawable) tvBtn2.getBackground();
        gd1.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gd2 = (GradientDrawable) tvBtn3.getBackground();
        gd2.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gd3 = (GradientDrawable) tvBtn4.getBackground();
        gd3.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gd4 = (GradientDrawable) tvBtn5.getBackground();
        gd4.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gd5 = (GradientDrawable) tvBtn6.getBackground();
        gd5.setStroke(strokeWidth, strokeColorInit);
    }

    private void initData() {
        // Only the button whose label equals mPay turns red in text and border; for example, "面议"
        // highlights tvBtn6 alone. A label that matches no case leaves all six grey.
        switch (mPay) {
            case "不限":
                tvBtn1.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gd1 = (GradientDrawable) tvBtn1.getBackground();
                gd1.setStroke(strokeWidth, strokeColor);
                break;
            case "100-200/天":
                tvBtn2.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gd2 = (GradientDrawable) tvBtn2.getBackground();
                gd2.setStroke(strokeWidth, strokeColor);
                break;
            case "200-300/天":
                tvBtn3.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gd3 = (GradientDrawable) tvBtn3.getBackground();
                gd3.setStroke(strokeWidth, strokeColor);
                break;
            case "300-400/天":
                tvBtn4.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gd4 = (GradientDrawable) tvBtn4.getBackground();
                gd4.setStroke(strokeWidth, strokeColor);
                break;
            case "400以上/天":
                tvBtn5.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gd5 = (GradientDrawable) tvBtn5.getBackground();
                gd5.setStroke(strokeWidth, strokeColor);
                break;
            case "面议":
                tvBtn6.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gd6 = (GradientDrawable) tvBtn6.getBackground();
                gd6.setStroke(strokeWidth, strokeColor);
                break;
        }
    }


    private void initListener() {
        tvBtn1.setOnClickListener(this);
        tvBtn2.setOnClickListener(this);
        tvBtn3.setOnClickListener(this);
        tvBtn4.setOnClickListener(this);
        tvBtn5.setOnClickListener(this);
        tvBtn6.setOnClickListener(this);
        rl.setOnClickListener(this);
    }

    @Override
    public void onClick(View mView) {
        // The index sent to getPay does not follow button order: tvBtn1 sends 0, tvBtn6 sends 1,
        // and tvBtn2 to tvBtn5 send 2 to 5. Borders and text colors are not changed here; only
        // mPay and the listener receive the choice.
        switch (mView.getId()) {
            case R.id.tvOption3_1:
                mPay = "不限";
                listener.getPay(0, mPay);
                break;
            case R.id.tvOption3_2:
                mPay = "100-200/天";
                listener.getPay(2, mPay);
                break;
            case R.id.tvOption3_3:
                mPay = "200-300/天";
                listener.getPay(3, mPay);
                break;
            case R.id.tvOption3_4:
                mPay = "300-400/天";
                listener.getPay(4, mPay);
                break;
            case R.id.tvOption3_5:
                mPay = "400以上/天";
                listener.getPay(5, mPay);
                break;
            case R.id.tvOption3_6:
                mPay = "面议";
                listener.getPay(1, mPay);
                break;
            case R.id.rl:
                // Assumes the host is a RecruitJobActivity; any other host makes this cast throw
                // ClassCastException.
                RecruitJobActivity activity = (RecruitJobActivity) getActivity();
                activity.initOption();
                break;
        }
    }

    /**
     * Implemented by the host activity, which receives the numeric code chosen in onClick together
     * with the label text.
     */
    public interface OnPaySelectListener {
        void getPay(int index, String pay);
    }

}

/*
 * Shows eleven house-type labels, highlights the one passed in at creation, and reports taps to
 * the host activity. On the first onCreateView call, initWidget finds the views and gives every
 * label a grey stroke, initData turns the matching label's text and stroke dark red, and
 * initListener sends every click to onClick. onClick maps each label to an index from 0 to 10 plus
 * its text and passes both to the listener cast from the activity in onAttach. A tap on the
 * LinearLayout ll instead calls initOption on the host, so that host must be a CooperationActivity
 * as well as an OnHouseTypeSelectListener.
 */
package com.jalnolio.b.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.view.activity.CooperationActivity;
import com.jalnolio.common.view.BaseFragment;

/**
 * 房屋类型选择fragment
 *
 */
public class HouseTypeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls, so the view inflated and styled on the first pass, including
     * its highlight, is reused when the fragment's view is created again.
     */
    private View rootView;

    /**
     * Filled from the arguments in initData and overwritten by onClick with the tapped label's
     * text; nothing else in this class reads it.
     */
    private String mHouseType;

    /**
     * tvBtn1 to tvBtn11 match ids tv1 to tv11 and the indices 0 to 10 that onClick reports, in
     * that order.
     */
    private TextView tvBtn1, tvBtn2, tvBtn3, tvBtn4, tvBtn5, tvBtn6, tvBtn7, tvBtn8, tvBtn9, tvBtn10, tvBtn11;

    private LinearLayout ll;

    private int strokeColor;// 选中后的边框颜色

    /**
     * Set to 1 in initWidget; setStroke takes it in pixels, so the border is one physical pixel on
     * every screen density.
     */
    private int strokeWidth;// 边框宽度

    private int strokeColorInit;// 初始化的边框颜色

    /**
     * Set in onAttach. A host activity that does not implement the interface fails there with a
     * ClassCastException.
     */
    private OnHouseTypeSelectListener listener;

    public interface OnHouseTypeSelectListener {

        /**
         * houseTypeId runs from 0 for "不限" to 10 for "其他", following the order of tv1 to tv11.
         */
        void getHouseType(int houseTypeId, String houseType);// 将所选的返回并定义一个编号

    }

    /**
     * The type is kept in the arguments, so it survives fragment recreation. It must be non-null,
     * because switching on a null String throws. To be highlighted it must match one of the labels
     * in initData exactly.
     */
    public static HouseTypeFragment newInstance(String HouseType) {

        HouseTypeFragment fragment = new HouseTypeFragment();
        Bundle b = new Bundle();
        b.putString("houseType", HouseType);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast happens at attach time, so a wrong host fails at once rather than on the first
        // tap.
        listener = (OnHouseTypeSelectListener) activity;// 赋予接口对象
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and initialises. Later calls skip initData, so a changed
        // argument would not change the highlight on an existing view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_house_type, null);
            initWidget();
            initData();
            initListener();
        } else {
            // A View can have only one parent. Returning rootView while it is still attached to
            // its old container would make the framework's addView throw IllegalStateException.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Must run before initData: it resets all eleven strokes to grey, and initData then overrides
     * only one. Each label's background must be a GradientDrawable, or the casts throw
     * ClassCastException.
     */
    @SuppressLint("ResourceAsColor")
    private void initWidget() {
        // 控件初始化
        strokeWidth = 1;
        // getColor turns the resource ids into ARGB ints, which is what setStroke and setTextColor
        // expect.
        strokeColor = getResources().getColor(R.color.dark_red);
        strokeColorInit = getResources().getColor(R.color.light_grey);
        tvBtn1 = (TextView) rootView.findViewById(R.id.tv1);
        tvBtn2 = (TextView) rootView.findViewById(R.id.tv2);
        tvBtn3 = (TextView) rootView.findViewById(R.id.tv3);
        tvBtn4 = (TextView) rootView.findViewById(R.id.tv4);
        tvBtn5 = (TextView) rootView.findViewById(R.id.tv5);
        tvBtn6 = (TextView) rootView.findViewById(R.id.tv6);
        tvBtn7 = (TextView) rootView.findViewById(R.id.tv7);
        tvBtn8 = (TextView) rootView.findViewById(R.id.tv8);
        tvBtn9 = (TextView) rootView.findViewById(R.id.tv9);
        tvBtn10 = (TextView) rootView.findViewById(R.id.tv10);
        tvBtn11 = (TextView) rootView.findViewById(R.id.tv11);
        ll = (LinearLayout) rootView.findViewById(R.id.ll);
        GradientDrawable gradient1 = (GradientDrawable) tvBtn1.getBackground();
        gradient1.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gradient2 = (GradientDrawable) tvBtn2.getBackground();
        gradient2.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gradient3 = (GradientDrawable) tvBtn3.getBackground();
        gradient3.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gradient4 = (GradientDrawable) tvBtn4.getBackground();
        gradient4.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gradient5 = (GradientDrawable) tvBtn5.getBackground();
        gradient5.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gradient6 = (GradientDrawable) tvBtn6.getBackground();
        gradient6.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gradient7 = (GradientDrawable) tvBtn7.getBackground();
        gradient7.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gradient8 = (GradientDrawable) tvBtn8.getBackground();
        gradient8.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gradient9 = (GradientDrawable) tvBtn9.getBackground();
        gradient9.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gradient10 = (GradientDrawable) tvBtn10.getBackground();
        gradient10.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable gradient11 = (GradientDrawable) tvBtn11.getBackground();
        gradient11.setStroke(strokeWidth, strokeColorInit);
    }

    /**
     * The switch compares with String.equals. For example, "二居" highlights tvBtn3, which onClick
     * reports as index 2. A label that matches no case falls to default and leaves every label
     * grey.
     */
    @SuppressLint("ResourceAsColor")
    private void initData() {
        //初始化所选内容颜色
        mHouseType = getArguments().getString("houseType");
        switch (mHouseType) {
            case "不限":
                tvBtn1.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gradient1 = (GradientDrawable) tvBtn1.getBackground();
                gradient1.setStroke(strokeWidth, strokeColor);
                break;
            case "一居":
                tvBtn2.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gradient2 = (GradientDrawable) tvBtn2.getBackground();
                gradient2.setStroke(strokeWidth, strokeColor);
                break;
            case "二居":
                tvBtn3.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gradient3 = (GradientDrawable) tvBtn3.getBackground();
                gradient3.setStroke(strokeWidth, strokeColor);
                break;
            case "三居":
                tvBtn4.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gradient4 = (GradientDrawable) tvBtn4.getBackground();
                gradient4.setStroke(strokeWidth, strokeColor);
                break;
            case "四居":
                tvBtn5.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gradient5 = (GradientDrawable) tvBtn5.getBackground();
                gradient5.setStroke(strokeWidth, strokeColor);
                break;
            case "开间":
                tvBtn6.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gradient6 = (GradientDrawable) tvBtn6.getBackground();
                gradient6.setStroke(strokeWidth, strokeColor);
                break;
            case "复式":
                tvBtn7.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gradient7 = (GradientDrawable) tvBtn7.getBackground();
                gradient7.setStroke(strokeWidth, strokeColor);
                break;
            case "跃层":
                tvBtn8.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gradient8 = (GradientDrawable) tvBtn8.getBackground();
                gradient8.setStroke(strokeWidth, strokeColor);
                break;
            case "别墅":
                tvBtn9.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gradient9 = (GradientDrawable) tvBtn9.getBackground();
                gradient9.setStroke(strokeWidth, strokeColor);
                break;
            // This is the only Latin-script label, and the match is case-sensitive, so "Loft" goes
            // to default.
            case "loft":
                tvBtn10.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gradient10 = (GradientDrawable) tvBtn10.getBackground();
                gradient10.setStroke(strokeWidth, strokeColor);
                break;
            case "其他":
                tvBtn11.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gradient11 = (GradientDrawable) tvBtn11.getBackground();
                gradient11.setStroke(strokeWidth, strokeColor);
                break;
            default:
                break;
        }
    }

    /**
     * ll gets the same listener, so onClick must handle R.id.ll as well as the eleven labels.
     */
    private void initListener() {
        tvBtn1.setOnClickListener(this);
        tvBtn2.setOnClickListener(this);
        tvBtn3.setOnClickListener(this);
        tvBtn4.setOnClickListener(this);
        tvBtn5.setOnClickListener(this);
        tvBtn6.setOnClickListener(this);
        tvBtn7.setOnClickListener(this);
        tvBtn8.setOnClickListener(this);
        tvBtn9.setOnClickListener(this);
        tvBtn10.setOnClickListener(this);
        tvBtn11.setOnClickListener(this);
        ll.setOnClickListener(this);
    }

    @Override
    public void onClick(View mView) {
        // Taps do not move the stroke highlight set in initData; only the listener learns the new
        // choice. For example, tapping tv5 sends (4, "四居").
        switch (mView.getId()) {
            case R.id.tv1:
                mHouseType = "不限";
                listener.getHouseType(0, mHouseType);
                break;
            case R.id.tv2:
                mHouseType = "一居";
                listener.getHouseType(1, mHouseType);
                break;
            case R.id.tv3:
                mHouseType = "二居";
                listener.getHouseType(2, mHouseType);
                break;
            case R.id.tv4:
                mHouseType = "三居";
                listener.getHouseType(3, mHouseType);
                break;
            case R.id.tv5:
                mHouseType = "四居";
                listener.getHouseType(4, mHouseType);
                break;
            case R.id.tv6:
                mHouseType = "开间";
                listener.getHouseType(5, mHouseType);
                break;
            case R.id.tv7:
                mHouseType = "复式";
                listener.getHouseType(6, mHouseType);
                break;
            case R.id.tv8:
                mHouseType = "跃层";
                listener.getHouseType(7, mHouseType);
                break;
            case R.id.tv9:
                mHouseType = "别墅";
                listener.getHouseType(8, mHouseType);
                break;
            case R.id.tv10:
                mHouseType = "loft";
                listener.getHouseType(9, mHouseType);
                break;
            case R.id.tv11:
                mHouseType = "其他";
                listener.getHouseType(10, mHouseType);
                break;
            case R.id.ll:
                // Casting to the concrete activity means a host of any other type throws
                // ClassCastException on this tap.
                CooperationActivity activity = (CooperationActivity) getActivity();
                activity.initOption();
                break;
        }
    }

}

/*
 * Lets the user pick one of three house-age options shown as bordered text buttons and reports
 * each tap to the host activity. The starting choice comes from the fragment arguments set by
 * newInstance. initWidget gives all three buttons a grey 1-pixel border, and initData then paints
 * the matching one dark red. Each click stores a label in mHouseNewOld and passes it on through
 * OnHouseNewOldSelectListener, which onAttach gets by casting the activity.
 */
package com.jalnolio.b.view.fragment;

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
import com.jalnolio.common.view.BaseFragment;

public class HouseNewOldFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Inflated once and kept; later onCreateView calls detach it from its old parent and return it
     * as is, so initWidget, initData and initListener run only on the first call.
     */
    private View rootView;

    private TextView  tvBtn1,tvBtn2,tvBtn3;
    private LinearLayout ll;
    private String mHouseNewOld;
    private OnHouseNewOldSelectListener listener;

    /**
     * Border width in pixels for setStroke, plus the selected and unselected border colours;
     * initWidget fills these in before initData uses them.
     */
    private int strokeWidth;
    private int strokeColor;
    private int strokeColorInit;

    /**
     * The value passed in picks which option starts out highlighted. It must not be null, because
     * initData switches on it. It is kept in the arguments, so it survives fragment recreation.
     */
    public static HouseNewOldFragment newInstance(String HouseNewOld) {
        HouseNewOldFragment fragment = new HouseNewOldFragment();
        Bundle b = new Bundle();
        b.putString("houseNewOld", HouseNewOld);
        fragment.setArguments(b);
        return fragment;
    }
    /**
     * Receives the current label on every click of a button or of the surrounding layout.
     */
    public interface OnHouseNewOldSelectListener{
        void getHouseNewOld(String HouseNewOld);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // OnHouseNewOldSelectListener.
        listener = (OnHouseNewOldSelectListener)activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_house_new_old, null);
            initWidget();
            initData();
            initListener();
        }else{
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null){
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initWidget() {
        strokeWidth = 1;
        strokeColor = getResources().getColor(R.color.dark_red);
        strokeColorInit = getResources().getColor(R.color.light_grey);

        tvBtn1 = (TextView)rootView.findViewById(R.id.tv1);
        tvBtn2 = (TextView)rootView.findViewById(R.id.tv2);
        tvBtn3 = (TextView)rootView.findViewById(R.id.tv3);
        ll = (LinearLayout)rootView.findViewById(R.id.ll);

        // The casts need each button's background to be a GradientDrawable. Setting the grey
        // border on all three first means that at most the one picked in initData ends up red.
        GradientDrawable btn1Drawable = (GradientDrawable)tvBtn1.getBackground();
        btn1Drawable.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable btn2Drawable = (GradientDrawable)tvBtn2.getBackground();
        btn2Drawable.setStroke(strokeWidth, strokeColorInit);
        GradientDrawable btn3Drawable = (GradientDrawable)tvBtn3.getBackground();
        btn3Drawable.setStroke(strokeWidth, strokeColorInit);
    }

    private void initData() {
        mHouseNewOld = getArguments().getString("houseNewOld");
        // Only the three exact labels highlight a button; any other string leaves all three grey.
        switch (mHouseNewOld) {
            case "不限":
                tvBtn1.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable btn1Drawable = (GradientDrawable)tvBtn1.getBackground();
                btn1Drawable.setStroke(strokeWidth, strokeColor);
                break;
            case "新房":
                tvBtn2.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable btn2Drawable = (GradientDrawable)tvBtn2.getBackground();
                btn2Drawable.setStroke(strokeWidth, strokeColor);
                break;
            case "老房":
                tvBtn3.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable btn3Drawable = (GradientDrawable)tvBtn3.getBackground();
                btn3Drawable.setStroke(strokeWidth, strokeColor);
                break;
            default:
                break;
        }
    }

    private void initListener() {
        tvBtn1.setOnClickListener(this);
        tvBtn2.setOnClickListener(this);
        tvBtn3.setOnClickListener(this);
        ll.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A tap on ll keeps the previous value, so the listener is told the current choice again.
        // The button colours are left as initData set them.
        switch (v.getId()){
            case R.id.tv1:
                mHouseNewOld = "不限";
                break;
            case R.id.tv2:
                mHouseNewOld = "新房";
                break;
            case R.id.tv3:
                mHouseNewOld = "老房";
                break;
            case R.id.ll:
                break;
            default:
                break;
        }
        listener.getHouseNewOld(mHouseNewOld);
    }
}

/*
 * Shows five work-category options as bordered text buttons, highlights the one that matches the
 * label given to newInstance, and reports taps to the host activity. The host is cast to
 * OnWorkCategorySelectListener in onAttach, and the inflated view is cached in rootView. On first
 * creation, initWidget fetches the buttons and paints every border grey. initData then reddens the
 * current choice, and initListener routes clicks to onClick. Tapping the rl area calls initOption
 * on RecruitJobActivity instead of reporting a category.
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

public class WorkCategoryFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private OnWorkCategorySelectListener listener;
    /**
     * Holds the current label. It is set by newInstance and replaced on each tap. It must not be
     * null when the view is first built, since a switch on a null String throws
     * NullPointerException.
     */
    private String mWorkCategory;
    private TextView tvBtn1, tvBtn2, tvBtn3, tvBtn4, tvBtn5;
    private RelativeLayout rl;
    /**
     * Width in pixels for GradientDrawable.setStroke. strokeColor is used for the selected button
     * and strokeColorInit for the rest.
     */
    private int strokeWidth;
    private int strokeColor;
    private int strokeColorInit;

    public static WorkCategoryFragment newInstance(String workCategory) {
        WorkCategoryFragment fragment = new WorkCategoryFragment();
        // Kept in a field, not in arguments, so the label exists only on instances created through
        // this factory.
        fragment.mWorkCategory = workCategory;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnWorkCategorySelectListener, or this cast throws
        // ClassCastException.
        listener = (OnWorkCategorySelectListener) activity;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The widget lookup, styling and listener binding below happen only once; later calls
        // reuse the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_workcategory, null);
            initWidget();
            initData();
            initListener();
        } else {
            // Removes the cached view from its previous container, because a view already attached
            // to a parent cannot be added to another.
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

        // The first option is looked up by id tv4, while the other four use the tvOption2_ ids;
        // onClick matches these same ids.
        tvBtn1 = (TextView) rootView.findViewById(R.id.tv4);
        tvBtn2 = (TextView) rootView.findViewById(R.id.tvOption2_2);
        tvBtn3 = (TextView) rootView.findViewById(R.id.tvOption2_3);
        tvBtn4 = (TextView) rootView.findViewById(R.id.tvOption2_4);
        tvBtn5 = (TextView) rootView.findViewById(R.id.tvOption2_5);

        rl = (RelativeLayout) rootView.findViewById(R.id.rl);

        // The cast requires each button background to be a GradientDrawable. Resetting all five to
        // grey here leaves initData only the selected one to recolor.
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
    }



    private void initData() {
        // Exactly one case can match. For example, "木工" turns tvBtn3's text and border red, while
        // an unlisted label leaves all five grey.
        switch (mWorkCategory) {
            case "不限":
                tvBtn1.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gd1 = (GradientDrawable) tvBtn1.getBackground();
                gd1.setStroke(strokeWidth, strokeColor);
                break;
            case "水电工":
                tvBtn2.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gd2 = (GradientDrawable) tvBtn2.getBackground();
                gd2.setStroke(strokeWidth, strokeColor);
                break;
            case "木工":
                tvBtn3.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gd3 = (GradientDrawable) tvBtn3.getBackground();
                gd3.setStroke(strokeWidth, strokeColor);
                break;
            case "瓦工":
                tvBtn4.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gd4 = (GradientDrawable) tvBtn4.getBackground();
                gd4.setStroke(strokeWidth, strokeColor);
                break;
            case "油工":
                tvBtn5.setTextColor(getResources().getColor(R.color.dark_red));
                GradientDrawable gd5 = (GradientDrawable) tvBtn5.getBackground();
                gd5.setStroke(strokeWidth, strokeColor);
                break;
        }
    }


    private void initListener() {
        tvBtn1.setOnClickListener(this);
        tvBtn2.setOnClickListener(this);
        tvBtn3.setOnClickListener(this);
        tvBtn4.setOnClickListener(this);
        tvBtn5.setOnClickListener(this);
        rl.setOnClickListener(this);
    }

    @Override
    public void onClick(View mView) {
        // Indexes follow button order, 0 for tv4 through 4 for tvOption2_5. Only mWorkCategory and
        // the listener are updated; button colors set in initData stay as they were.
        switch (mView.getId()) {
            case R.id.tv4:
                mWorkCategory = "不限";
                listener.getWorkCategory(0, mWorkCategory);
                break;
            case R.id.tvOption2_2:
                mWorkCategory = "水电工";
                listener.getWorkCategory(1, mWorkCategory);
                break;
            case R.id.tvOption2_3:
                mWorkCategory = "木工";
                listener.getWorkCategory(2, mWorkCategory);
                break;
            case R.id.tvOption2_4:
                mWorkCategory = "瓦工";
                listener.getWorkCategory(3, mWorkCategory);
                break;
            case R.id.tvOption2_5:
                mWorkCategory = "油工";
                listener.getWorkCategory(4, mWorkCategory);
                break;
            case R.id.rl:
                // The host is assumed to be a RecruitJobActivity; any other host makes this cast
                // throw ClassCastException.
                RecruitJobActivity activity = (RecruitJobActivity) getActivity();
                activity.initOption();
                break;
        }
    }

    /**
     * Implemented by the host activity, which receives the 0 to 4 index from onClick along with
     * the category label.
     */
    public interface OnWorkCategorySelectListener {
        void getWorkCategory(int index, String workCategory);
    }
}

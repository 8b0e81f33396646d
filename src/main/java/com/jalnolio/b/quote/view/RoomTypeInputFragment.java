/*
 * Shows a dialog with two tabs: "select" shows a three-column grid of fixed strings, and "input"
 * shows a free-text field. Both views are built in code, and checkTab swaps which one is the child
 * of llContent while bolding and colouring the active tab label. The dialog style is chosen from
 * the "num" argument in onCreate, and the window background is made transparent on resume.
 */
package com.jalnolio.b.quote.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;

public class RoomTypeInputFragment extends DialogFragment{

    int mNum;
    private GridView gridView;
    private EditText editText;
    private TextView tvSelect, tvInput;
    private LinearLayout llContent;
    /**
     * Starts as true to match initWidget, which adds the grid view first.
     */
    private boolean isTabSelected = true;
    private TextPaint tpSelect,tpInput;

    public static RoomTypeInputFragment newInstance(int num) {
        RoomTypeInputFragment f = new RoomTypeInputFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style comes from (num - 1) mod 6. For example, num 1 gives 0 and stays STYLE_NORMAL,
        // num 2 gives 1 and becomes STYLE_NO_TITLE, and num 4 gives 3 and becomes STYLE_NO_INPUT.
        // Java's % keeps the sign, so num 0 or below gives a value no case matches and keeps
        // STYLE_NORMAL.
        mNum = getArguments().getInt("num");
        int style = DialogFragment.STYLE_NORMAL;
        switch ((mNum-1) % 6) {
            case 1: style = DialogFragment.STYLE_NO_TITLE; break;
            case 2: style = DialogFragment.STYLE_NO_FRAME; break;
            case 3: style = DialogFragment.STYLE_NO_INPUT; break;
            case 4: style = DialogFragment.STYLE_NORMAL; break;
            case 5: style = DialogFragment.STYLE_NORMAL; break;
            case 6: style = DialogFragment.STYLE_NO_TITLE; break;
            case 7: style = DialogFragment.STYLE_NO_FRAME; break;
            case 8: style = DialogFragment.STYLE_NORMAL; break;
        }
        // Every branch applies the CustomDialog theme; only the style picked above differs.
        switch ((mNum-1) % 6) {
            case 4: setStyle(style, R.style.CustomDialog); break;
            case 5: setStyle(style, R.style.CustomDialog); break;
            default:
                setStyle(style, R.style.CustomDialog); break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the window background so that only the inflated layout is drawn. This runs in
        // onResume because the dialog and its window exist by then.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 透明背景
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the dialog attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_dialog, container, false);

        initWidget(v);
        initListener();

        return v;
    }

    private void initListener() {
        tvSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isTabSelected = true;
                checkTab();
            }
        });
        tvInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isTabSelected = false;
                checkTab();
            }
        });
    }

    /**
     * Each branch checks parents before adding or removing a view, so repeated taps on the same
     * tab are harmless; adding a view that already has a parent would throw.
     */
    private void checkTab() {
        if (isTabSelected) {
            tvSelect.setTextColor(getResources().getColor(R.color.dark_red));
            tvInput.setTextColor(getResources().getColor(R.color.light_grey));

            // Fake bold is applied through the TextView's own paint, so it changes how that view
            // draws its text.
            tpSelect=tvSelect.getPaint();
            tpSelect.setFakeBoldText(true);
            tpInput=tvInput.getPaint();
            tpInput.setFakeBoldText(false);

            if (gridView.getParent()==null){
                llContent.addView(gridView);
            }
            if (editText.getParent()!=null){
                llContent.removeView(editText);
            }
        } else {
            tvSelect.setTextColor(getResources().getColor(R.color.light_grey));
            tvInput.setTextColor(getResources().getColor(R.color.dark_red));

            tpInput=tvInput.getPaint();
            tpInput.setFakeBoldText(true);
            tpSelect=tvSelect.getPaint();
            tpSelect.setFakeBoldText(false);

            if (gridView.getParent()!=null){
                llContent.removeView(gridView);
            }
            if (editText.getParent()==null){
                // The EditText is created in code without layout params, so it is given full width
                // and wrap-content height before it is added to the LinearLayout.
                ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                editText.setLayoutParams(layoutParams);
                llContent.addView(editText);
            }
        }
    }

    private void initWidget(View v) {
        llContent = (LinearLayout) v.findViewById(R.id.llContent);
        // The grid is added straight away, so the select tab's content is visible before any tab
        // is tapped.
        gridView = new GridView(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_expandable_list_item_1, new String[]{"aaa", "bbb", "ccc", "ddd","aaa", "bbb", "ccc", "ddd"});
        gridView.setAdapter(adapter);
        gridView.setNumColumns(3);

        llContent.addView(gridView);

        tvSelect = (TextView) v.findViewById(R.id.tvSelect);
        tvInput = (TextView) v.findViewById(R.id.tvInput);

        editText = new EditText(getActivity());
        editText.setHint("填写名称");
    }

    /**
     * Returns the decimal text of num; for example, 7 gives "7".
     */
    private String getNameForNum(int num) {
        return ""+num;
    }

}

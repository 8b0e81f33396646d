/*
 * Shows a panel with a name and a note that are passed in through newInstance, plus a close button
 * that pops the fragment off the back stack. The two strings travel in the argument bundle, are
 * read once the host activity is created, and go straight into the title and detail text views.
 */
package com.jalnolio.b.quote.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.common.view.BaseFragment;

public class InstructionFragment extends BaseFragment {
    private ImageView ivClose;
    private TextView tvName;
    private TextView tvDetail;
    private LinearLayout llLayout;
    private String name;
    private String note;

    public static InstructionFragment newInstance(String name, String note) {
        InstructionFragment fragment = new InstructionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("note", note);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.b_fragment_instruction, null);
        initWidget(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views found by initWidget exist when initData fills them
        // and attaches the click handlers.
        initData();
    }

    private void initWidget(View view) {
        ivClose = (ImageView) view.findViewById(R.id.ivClose);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvDetail = (TextView) view.findViewById(R.id.tvDetail);
        llLayout = (LinearLayout) view.findViewById(R.id.llLayout);
    }

    private void initData() {
        name = getArguments().getString("name");
        note = getArguments().getString("note");

        tvName.setText(name);
        tvDetail.setText(note);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });

        // Giving the panel a click listener makes it clickable, so taps on it are consumed here
        // instead of reaching views underneath the panel.
        llLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing
            }
        });
    }


}

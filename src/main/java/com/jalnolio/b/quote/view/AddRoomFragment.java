/*
 * Shows a room picker that lets the user either pick a room type from a grid or type a custom room
 * name, then reports the result to the host activity. The QuotationDetail given to newInstance
 * travels in the argument bundle and is read back in initData, which runs only after the view
 * exists. Two header labels act as tabs that switch between the grid and the editor row. The OK
 * handler chooses which result to send only from which of the two is visible. OK and Cancel both
 * call the host's onFinish before popping the fragment.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.b.quote.model.RoomType;
import com.jalnolio.b.util.Util;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;

public class AddRoomFragment extends BaseFragment {

    private GridView gvNames;
    private LinearLayout llLayout;
    private Button btnOk, btnCancel;
    private TextView tvChooseName, tvAddName;
    private EditText etName;
    private LinearLayout llEditor;
    private AddRoomAdapter adapter;
    private ImageView ivDelete;
    /**
     * Host callback, set in onAttach. OK sends the chosen or typed room, and Cancel sends null.
     */
    private OnAddRoomListener listener;
    private QuotationDetail quotationDetail;

    public interface OnAddRoomListener {
        void onFinish(RoomType room);
    }

    public static AddRoomFragment newInstance(QuotationDetail quotationDetail) {
        Bundle args = new Bundle();
        // Stored under the same key that initData reads, so the two strings must stay in step.
        args.putSerializable("quotationDetail", quotationDetail);
        AddRoomFragment addRoomFragment = new AddRoomFragment();
        addRoomFragment.setArguments(args);
        return addRoomFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnAddRoomListener, or this cast throws
        // ClassCastException when the fragment attaches.
        listener = (OnAddRoomListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Because the root is null, the layout's own root layout parameters are not resolved
        // against a parent.
        View view = inflater.inflate(R.layout.b_fragment_add_room, null);
        initWidget(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
        initListener();
    }

    private void initWidget(View view) {
        tvChooseName = (TextView) view.findViewById(R.id.tvChooseName);
        tvAddName = (TextView) view.findViewById(R.id.tvAddName);
        gvNames = (GridView) view.findViewById(R.id.gvNames);

        btnOk = (Button) view.findViewById(R.id.btnOk);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        etName = (EditText) view.findViewById(R.id.etName);
        ivDelete = (ImageView) view.findViewById(R.id.ivDelete);
        llEditor = (LinearLayout) view.findViewById(R.id.llEditor);
        llLayout = (LinearLayout) view.findViewById(R.id.llLayout);
    }

    private void initData() {
        // Runs from onActivityCreated, after onCreateView, so gvNames is already bound when the
        // adapter is attached below.
        quotationDetail = (QuotationDetail) getArguments().getSerializable("quotationDetail");
        ArrayList<QuotationDetail.Room> rooms = new ArrayList<>();
        // With no detail in the arguments, the adapter starts from an empty list rather than from
        // null.
        if (quotationDetail == null) {
            rooms = new ArrayList<>();
        } else {
            rooms = quotationDetail.rooms;
        }
        adapter = new AddRoomAdapter(getActivity(), rooms);
        gvNames.setAdapter(adapter);

        // After the adapter is built from the detail's rooms, setList is also called with the
        // shared Util.rooms list.
        adapter.setList(Util.rooms);
    }

    private void initListener() {
        tvChooseName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting the choose tab highlights its own label, greys the other label, and
                // shows the grid in place of the editor. The add tab below does the reverse.
                tvChooseName.setTextColor(Color.parseColor("#de3030"));
                tvAddName.setTextColor(Color.parseColor("#666666"));
                llEditor.setVisibility(View.GONE);
                gvNames.setVisibility(View.VISIBLE);
            }
        });
        tvAddName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvChooseName.setTextColor(Color.parseColor("#666666"));
                tvAddName.setTextColor(Color.parseColor("#de3030"));
                llEditor.setVisibility(View.VISIBLE);
                gvNames.setVisibility(View.GONE);
            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                etName.setText("");
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The visible panel decides the result. If the editor is visible the result is
                    // a custom RoomType, otherwise it is the grid's current choice.
                    if (llEditor.getVisibility() == View.VISIBLE) {
                        String name = etName.getText().toString().trim();

                        // An empty or whitespace-only name shows a toast and returns before
                        // popBackStack, so the fragment stays open for correction.
                        if (TextUtils.isEmpty(name)) {
                            ToastUtil.showLongToast(getActivity(), "请输入名称");
                            return;
                        }
                        RoomType rt = new RoomType(name, "zdy", 101);

                        listener.onFinish(rt);

                    } else {
                        listener.onFinish(adapter.getChoose());
                    }
                }
                // Reached even when listener is null, so the fragment still closes without
                // reporting anything.
                popBackStack();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFinish(null);
                }
                popBackStack();
            }
        });
        // An empty click listener makes the container clickable, so taps on it are consumed and do
        // not reach the views underneath.
        llLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }
}

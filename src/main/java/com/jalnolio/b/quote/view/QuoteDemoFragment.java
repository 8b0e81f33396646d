/*
 * Shows the base quotation template read-only in an expandable list, with a header row for the
 * template's note. initWidget, called from onCreateView, inflates the list and its header.
 * initData, called from onActivityCreated, attaches a TemplatePreviewAdapter and starts
 * QuoteManager.getBase behind a progress bar. On success the returned rooms fill the adapter and
 * the note fills the header text; on error the bar is dismissed and the message is toasted.
 */
package com.jalnolio.b.quote.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.manager.BaseTemplateListener;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.common.view.PinnedHeaderExpandableListView;
import com.jalnolio.hive.util.ToastUtil;

public class QuoteDemoFragment extends BaseFragment {

    PinnedHeaderExpandableListView expList;

    TemplatePreviewAdapter adapter;

    TextView tvQuoteName;
    NiftyProgressBar bar;
    View header;

    public static QuoteDemoFragment newInstance() {
        return new QuoteDemoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.b_fragment_quote_demo, null);
        // Only views are set up here; the data load waits until onActivityCreated.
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
        expList = (PinnedHeaderExpandableListView) view.findViewById(R.id.expList);
        header = getActivity().getLayoutInflater().inflate(R.layout.b_view_demo_illustrate_header, null);
        // The header is added before setAdapter runs in initData, the order ListView-based lists
        // require for header views.
        expList.addHeaderView(header);
        tvQuoteName = (TextView) header.findViewById(R.id.tvQuoteName);
        bar = NiftyProgressBar.newInstance(getActivity()).withMessage("正在加载...");
    }

    private void initListener() {
    }

    private void initData() {
        // The group row is inflated against expList with attachToRoot false, so it gets the list's
        // layout params without being added as a child.
        expList.setHeaderView(getActivity().getLayoutInflater().inflate(R.layout.b_item_quote_preview_group, expList,
               false));
        adapter = new TemplatePreviewAdapter((BaseActivity)getActivity(),expList);
        expList.setAdapter(adapter);
        bar.show();
        QuoteManager.getInstance().getBase(new BaseTemplateListener() {
            @Override
            public void onFinish(TemplateDetail detail, String note) {
                // The dismiss is skipped once the fragment has left its activity or the bar is
                // already gone; the adapter and header updates below still run.
                if (getActivity() != null && bar != null && bar.isShowing()) {
                    bar.dismiss();
                }
                adapter.setData(detail.rooms);
                tvQuoteName.setText(note);
            }

            @Override
            public void onError(String message) {
                if (getActivity() != null && bar != null && bar.isShowing()) {
                    bar.dismiss();
                }
                // The message is passed through as-is, even if it is empty.
                ToastUtil.showLongToast(getActivity(), message);
            }
        });

    }
}

/*
 * Shows a pull-to-refresh list of quotations loaded through QuoteManager.getQuotations, reloading
 * on every onResume. The project arrives as a fragment argument in onCreate and is passed to
 * QuoteImportAdapter. Tapping a row fetches that quotation's detail and blanks its id. It then
 * opens QuotePreviewActivity in select state with the project's measure id and client name. The
 * inflated view is kept in rootView and reused across onCreateView calls, so setup runs only once.
 */
package com.jalnolio.b.quote.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.model2.Project;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.Quotation;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;

public class QuoteImportFragment extends BaseFragment {
    private PullToRefreshListView listView;
    private QuoteImportAdapter adapter;
    private LinearLayout mEmptyView;
    private View rootView;
    /**
     * Last list from a successful load, possibly null; item clicks index into it and onError
     * checks it to decide on the empty view.
     */
    private ArrayList<Quotation> quotations;
    private NiftyProgressBar pb;
    private Project project;

    /**
     * Leaves project null, because no arguments are set.
     */
    public static QuoteImportFragment newInstance() {
        return new QuoteImportFragment();
    }

    public static QuoteImportFragment newInstance(Project project) {
        QuoteImportFragment fragment = new QuoteImportFragment();
        Bundle args = new Bundle();
        args.putSerializable("project", project);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates and initializes once; later calls reuse the kept view after
        // detaching it from its old parent, since adding a view that already has a parent throws
        // IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.b_fragment_import_quote, null);
            initWidget(rootView);
            initData();
            initListener();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            project = (Project) getArguments().getSerializable("project");
    }

    private void initListener() {
        // populateData runs from this listener, both for a pull gesture and for the refresh
        // started in onResume.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                populateData();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Subtracts one because the pull-to-refresh list counts its header as position 0;
                // tapping the first quotation gives position 1, which is index 0.
                final Quotation quotation = quotations.get(position - 1);
                pb.show();
                QuoteManager.getInstance().getQuotationDetail(quotation.id, new SimpleListener<QuotationDetail>() {
                    @Override
                    public void onFinish(QuotationDetail quotationDetail) {
                        pb.dismiss();
                        // Blanks the id of the fetched copy before the preview, as the adapter's
                        // select button does before the editor.
                        quotationDetail.quotation.id = "";
                        QuotePreviewActivity.start(getActivity(), quotationDetail, project.measureID, QuotePreviewActivity.STATE_SELECT, project.clientName);
                    }

                    @Override
                    public void onError(String message) {
                        pb.dismiss();
                        ToastUtil.showLongToast(getActivity(), message);
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the list, so returning from another screen shows current
        // quotations.
        listView.setRefreshing();
    }

    private void initData() {
        adapter = new QuoteImportAdapter(getActivity(), project);
        listView.setAdapter(adapter);
        // A separate progress dialog from the adapter's, used for row taps.
        pb = NiftyProgressBar.newInstance(getActivity()).withMessage("正在加载...");
    }


    private void populateData() {
        QuoteManager.getInstance().getQuotations(new SimpleListListener<Quotation>() {
            @Override
            public void onFinish(ArrayList<Quotation> list) {
                // The refresh indicator is stopped first in both callbacks, so it never keeps
                // spinning after a response.
                listView.onRefreshComplete();
                // Stores the result even when null or empty; an empty result clears the adapter
                // and shows the empty view.
                quotations = list;
                if (list == null || list.size() < 1) {
                    adapter.setList(null);
                    listView.showEmptyView(mEmptyView);
                } else {
                    listView.hideEmptyView();
                    adapter.setList(list);
                }
            }

            @Override
            public void onError(String message) {
                listView.onRefreshComplete();
                // On error the previous list stays, and the empty view appears only when nothing
                // has been loaded; blank messages produce no toast.
                if (quotations == null || quotations.size() < 1) {
                    listView.showEmptyView(mEmptyView);
                }
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showLongToast(getActivity(), message);
                }
            }
        });
    }

    private void initWidget(View rootView) {
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        // The empty view is inflated once here and reused by every showEmptyView call.
        mEmptyView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.empty_list_quotation, null);
    }

}

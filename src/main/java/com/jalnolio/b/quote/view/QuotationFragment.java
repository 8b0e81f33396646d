/*
 * Lists quotations in a pull-to-refresh list and offers edit, delete, move-to-top and send actions
 * on each row. Every resume puts the list into its refreshing state. The refresh listener then
 * shows the progress bar and calls populateData, whose callback fills the adapter or shows the
 * empty view and dismisses the bar. Delete and move-to-top each show the bar, call QuoteManager,
 * and reload through populateData after both success and error. Edit and send open other
 * activities with the quotation id, and edit also passes the measureID given to newInstance.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.Quotation;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;

public class QuotationFragment extends BaseFragment {

    private PullToRefreshListView mListView;
    // 没数据时的显示view
    private LinearLayout mEmptyView;
    private View rootView;
    private QuotationAdapter mAdapter;
    /**
     * Holds the list from the last successful load, including null or empty. onError checks it to
     * decide whether rows are already on screen.
     */
    private ArrayList<Quotation> tempList;
    // 进度显示
    NiftyProgressBar bar;
    String measureID;

    public static QuotationFragment newInstance(String measureID) {
        QuotationFragment quotationFragment = new QuotationFragment();
        quotationFragment.measureID = measureID;
        return quotationFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, so the list is refetched each time, for example
        // after coming back from the editor or the send screen.
        mListView.setRefreshing();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so widgets, adapter and listeners
        // are set up only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.b_fragment_quotation, null);
            initWidget(rootView);
            initData();
            initListener();
        } else {
            // A view can have only one parent, so the cached root is detached from its previous
            // container before it is returned for reattachment.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initListener() {
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                bar.show();
                populateData();
            }
        });

    }

    private void initData() {
        mAdapter = new QuotationAdapter(getActivity());
        mListView.setAdapter(mAdapter);
    }

    private void initWidget(View rootView) {
        mListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        mListView.setLastUpdateTimeTag("QuotationFragment");

        // Inflated without a parent. populateData hands it to the list whenever a load yields no
        // rows.
        mEmptyView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.empty_list_quotation, null);
        bar = NiftyProgressBar.newInstance(getActivity())
                .withMessage("正在加载...");
    }

    private void populateData() {
        QuoteManager.getInstance().getQuotations(new SimpleListListener<Quotation>() {
            @Override
            public void onFinish(ArrayList<Quotation> ds) {
                mListView.onRefreshComplete();
                tempList = ds;

                // Null and a size of zero are both treated as empty: the adapter is cleared and
                // the empty view is shown.
                if (ds == null || ds.size() < 1) {
                    mAdapter.setList(null);
                    mListView.showEmptyView(mEmptyView);
                } else {
                    mListView.hideEmptyView();
                    mAdapter.setList(ds);
                }

                // The callback can arrive after the fragment has lost its activity, so the bar is
                // dismissed only while an activity is attached and the bar is still showing.
                if (getActivity() != null && bar != null && bar.isShowing()) {
                    bar.dismiss();
                }
            }

            @Override
            public void onError(String msg) {
                mListView.onRefreshComplete();
                // A failed reload keeps any rows from the last successful load. The empty view
                // appears only when nothing was loaded before, for example when the first load
                // fails while tempList is still null.
                if (tempList == null || tempList.size() < 1) {
                    mListView.showEmptyView(mEmptyView);
                }
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.showLongToast(getActivity(), msg);
                }

                if (getActivity() != null && bar != null && bar.isShowing()) {
                    bar.dismiss();
                }
            }
        });

    }

    public class QuotationAdapter extends NiftyListAdapter<Quotation> {

        public QuotationAdapter(Activity context) {
            super(context);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                // New rows are inflated once and their view lookups cached in a ViewHolder stored
                // as the tag. Recycled views reuse that holder.
                view = getInflater().inflate(R.layout.b_item_quotation, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // quotation and position are final and captured by this row's click listener, so the
            // buttons of a recycled row act on the item bound in this call.
            final Quotation quotation = getList().get(position);
            holder.tvQuotationName.setText(quotation.name);
            holder.tvUpTime.setText(quotation.modifyOn);
            holder.tvOwnerName.setText(quotation.clientName);
            holder.tvHouseType.setText(quotation.houseType);
            if (quotation.sent) {
                holder.tvIsSend.setText("已发送");
                holder.tvIsSend.setBackgroundResource(R.drawable.b_red_quotation_is_send);
            } else {
                holder.tvIsSend.setText("已保存");
                holder.tvIsSend.setBackgroundResource(R.drawable.b_grey_quotation_is_send);
            }
            // Row 0 is already at the top, so its move-to-top control is styled differently, and
            // its click is ignored further down.
            if (position == 0) {
                holder.ivTop.setBackgroundResource(R.drawable.b_top);
                holder.tvTop.setTextColor(getContext().getResources().getColor(R.color.common_gray));
            } else {
                holder.ivTop.setBackgroundResource(R.drawable.b_go_top);
                holder.tvTop.setTextColor(getContext().getResources().getColor(R.color.light_black));
            }

            // One listener serves all four buttons of the row and picks the action by the clicked
            // view's id.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_quotation_edit:
                            //编辑
                            QuoteEditorActivity.start(getActivity(), quotation.id, measureID);
                            break;
                        case R.id.btn_quotation_del:
                            //删除
                            NiftyDialog.newInstance(getActivity())
                                    .withMessage("确定删除该报价吗？")
                                    .withBtnOkClick(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            bar.show();
                                            QuoteManager.getInstance().delQuotation(quotation.id, new SimpleListener<Object>() {
                                                @Override
                                                public void onFinish(Object object) {
                                                    mListView.onRefreshComplete();
                                                    populateData();
                                                    CC.resetUnsignedRefreshTime();
                                                }

                                                @Override
                                                public void onError(String msg) {
                                                    mListView.onRefreshComplete();

                                                    if (!TextUtils.isEmpty(msg)) {
                                                        ToastUtil.showLongToast(getActivity(), msg);
                                                    }

                                                    // Reloading after an error as well brings the list
                                                    // back in line with the server and dismisses the bar
                                                    // shown before the request.
                                                    populateData();
                                                }
                                            });
                                        }
                                    })
                                    .show();
                            break;
                        case R.id.btn_quotation_gotop:
                            //置顶
                            if (position != 0) {
                                bar.show();
                                QuoteManager.getInstance().upQuotation(quotation.id, new SimpleListener<Object>() {

                                    @Override
                                    public void onFinish(Object object) {
                                        mListView.onRefreshComplete();
                                        populateData();
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        mListView.onRefreshComplete();

                                        if (!TextUtils.isEmpty(msg)) {
                                            ToastUtil.showLongToast(getActivity(), msg);
                                        }

                                        populateData();
                                    }
                                });
                            }
                            break;
                        case R.id.btn_quotation_send:
                            //发送
                            QuotationSendActivity.start(getActivity(), quotation.id, quotation.previewURL, quotation.clientName);
                            break;
                        default:
                            break;
                    }

                }
            };
            holder.btnQuotationEdit.setOnClickListener(listener);
            holder.btnQuotationDel.setOnClickListener(listener);
            holder.btnQuotationGotop.setOnClickListener(listener);
            holder.btnQuotationSend.setOnClickListener(listener);
            return view;
        }


        class ViewHolder {
            TextView tvQuotationName;
            TextView tvUpTime;
            TextView tvOwnerName;
            TextView tvHouseType;
            TextView tvIsSend;
            LinearLayout btnQuotationEdit;
            LinearLayout btnQuotationDel;
            LinearLayout btnQuotationGotop;
            LinearLayout btnQuotationSend;
            ImageView ivTop;
            TextView tvTop;

            /**
             * Keeps the row view this holder was built from. The holder itself is stored as that
             * view's tag so recycled rows can reuse it.
             */
            View root;

            public ViewHolder(View root) {
                tvQuotationName = (TextView) root.findViewById(R.id.tv_quotation_name);
                tvUpTime = (TextView) root.findViewById(R.id.tv_up_time);
                tvOwnerName = (TextView) root.findViewById(R.id.tv_owner_name);
                tvHouseType = (TextView) root.findViewById(R.id.tv_house_type);
                tvIsSend = (TextView) root.findViewById(R.id.tv_is_send);
                btnQuotationEdit = (LinearLayout) root.findViewById(R.id.btn_quotation_edit);
                btnQuotationDel = (LinearLayout) root.findViewById(R.id.btn_quotation_del);
                btnQuotationGotop = (LinearLayout) root.findViewById(R.id.btn_quotation_gotop);
                btnQuotationSend = (LinearLayout) root.findViewById(R.id.btn_quotation_send);
                ivTop = (ImageView) root.findViewById(R.id.iv_top);
                tvTop = (TextView) root.findViewById(R.id.tv_top);
                this.root = root;
            }
        }
    }

}

/*
 * Lists the user's quote templates in a pull-to-refresh list and lets each row be previewed,
 * copied, deleted, moved to the top or given a note. A refresh gesture or a resume shows the
 * progress bar and calls populateData, which asks QuoteManager for the templates and hands the
 * result to the inner adapter or shows the empty view. Row actions that change data on the server
 * (delete, move to top) call populateData in both their success and error callbacks, so the list
 * always reloads from the server rather than being edited in place. The progress bar, list view
 * and host activity are fields of the fragment shared by the adapter and every callback.
 */
package com.jalnolio.b.quote.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolio.b.R;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.Template;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;

public class QuoteTempletFragment extends BaseFragment {
    private PullToRefreshListView mListView;
    private LinearLayout mEmptyView;
    private View rootView;
    private QuoteTempletAdapter mAdapter;
    NiftyProgressBar bar;
    BaseActivity context;
    private ArrayList<Template> tempList;

    public static QuoteTempletFragment newInstance() {
        return new QuoteTempletFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because the adapter constructor reads it, and onCreate runs before
        // onCreateView builds the adapter.
        context = (BaseActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the handmark library, starting the refresh state in code also notifies the refresh
        // listener set in initListener, so every resume reloads the templates.
        mListView.setRefreshing();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so widgets, adapter and listeners
        // are set up only once for this fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.b_fragment_quote_templet, null);
            initWidget(rootView);
            initData();
            initListener();
        } else {
            // A view can have only one parent, so the cached view is detached from its old
            // container before being returned; adding it again while still attached would throw.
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
                // The bar shown here is dismissed in populateData's callbacks, whether the load
                // succeeds or fails.
                bar.show();
                populateData();
            }
        });
    }

    private void initData() {
        mAdapter = new QuoteTempletAdapter();

        mListView.setAdapter(mAdapter);
    }

    private void initWidget(View rootView) {
        mListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        mListView.setLastUpdateTimeTag(QuoteTempletFragment.class.getSimpleName());

        // Inflated without a parent; it is only attached through showEmptyView when a load yields
        // no rows.
        mEmptyView = (LinearLayout) (LayoutInflater.from(getActivity()).inflate(R.layout.empty_list_quote_templet, null));

        bar = NiftyProgressBar.newInstance(getActivity()).withMessage("正在加载...");
    }

    private void populateData() {
        QuoteManager.getInstance().getTemplates(new SimpleListListener<Template>() {
            @Override
            public void onFinish(ArrayList<Template> list) {

                mListView.onRefreshComplete();
                // Remembered so that onError can tell whether any rows were shown before.
                tempList = list;
                // A null list and an empty list are treated the same: the adapter is cleared and
                // the empty view takes the list's place.
                if (list == null || list.size() < 1) {
                    mAdapter.setList(null);
                    mListView.showEmptyView(mEmptyView);
                } else {
                    mListView.hideEmptyView();
                    mAdapter.setList(list);
                }

                // Guarded because the callback can arrive after the fragment has left its
                // activity.
                if (getActivity() != null && bar != null && bar.isShowing()) {
                    bar.dismiss();
                }
            }

            @Override
            public void onError(String message) {
                mListView.onRefreshComplete();
                // On failure, rows from an earlier successful load stay on screen; the empty view
                // appears only if nothing was loaded yet.
                if (tempList == null || tempList.size() < 1) {
                    mListView.showEmptyView(mEmptyView);
                }
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showLongToast(getActivity(), message);
                }

                if (getActivity() != null && bar != null && bar.isShowing()) {
                    bar.dismiss();
                }
            }
        });
    }

    /**
     * Binds one Template per row. Position 0 is styled as the top row, and its move-to-top button
     * does nothing.
     */
    public class QuoteTempletAdapter extends NiftyListAdapter<Template> {

        public QuoteTempletAdapter() {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard holder pattern: a recycled row reuses the holder stored in its tag, so
            // findViewById runs only once per inflated row.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.b_item_quotetemplet, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Template template = getList().get(position);
            holder.tvQuotationName.setText(template.name);
            holder.tvUpTime.setText(template.modifyOn);

            // Every bind sets both the icon and the text colour explicitly, because a recycled row
            // may still carry the other state. For example, a view first used at position 0 and
            // then reused for position 3 gets b_go_top and light_black again.
            if (position == 0) {
                holder.ivTop.setBackgroundResource(R.drawable.b_top);
                holder.tvTop.setTextColor(getContext().getResources().getColor(R.color.common_gray));
            } else {
                holder.ivTop.setBackgroundResource(R.drawable.b_go_top);
                holder.tvTop.setTextColor(getContext().getResources().getColor(R.color.light_black));
            }

            holder.ivNote.setBackgroundResource(R.drawable.b_remarks);

            // A new listener is built on every bind so that it captures this row's template and
            // position. All five buttons share it and tell themselves apart by view id.
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.btn_quotation_edit:
                            // The edit button opens TemplatePreviewActivity, while the copy button
                            // below opens TemplateEditorActivity; both get the template id and
                            // note.
                            TemplatePreviewActivity.start(context, template.id, template.note);
                            break;
                        case R.id.btn_quotation_del:
                            // Deletion happens only after the dialog's OK button is pressed;
                            // cancelling the dialog makes no request.
                            NiftyDialog.newInstance(context).withMessage("确定删除该报价模板吗？").withBtnOkClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    bar.show();
                                    QuoteManager.getInstance().delTemplates(template.id, new SimpleListener<Object>() {
                                        @Override
                                        public void onFinish(Object list) {

                                            // The list is reloaded in both callbacks, so after an
                                            // error it shows the server's current state.
                                            // populateData also dismisses the bar shown before the
                                            // request.
                                            mListView.onRefreshComplete();
                                            populateData();

                                        }

                                        @Override
                                        public void onError(String message) {

                                            mListView.onRefreshComplete();

                                            if (!TextUtils.isEmpty(message)) {
                                                ToastUtil.showLongToast(getActivity(), message);
                                            }

                                            populateData();

                                        }
                                    });
                                }
                            }).show();
                            break;
                        case R.id.btn_quotation_gotop:
                            // The first row is already at the top, so no request is sent for it
                            // and the bar is not shown.
                            if (position != 0) {
                                bar.show();
                                QuoteManager.getInstance().upTemplate(template.id, new SimpleListener<Object>() {
                                    @Override
                                    public void onFinish(Object o) {
                                        mListView.onRefreshComplete();
                                        populateData();
                                    }

                                    @Override
                                    public void onError(String message) {
                                        mListView.onRefreshComplete();
                                        if (!TextUtils.isEmpty(message)) {
                                            ToastUtil.showLongToast(getActivity(), message);
                                        }
                                        populateData();
                                    }
                                });
                            }
                            break;
                        case R.id.btn_quotation_copy:
                            TemplateEditorActivity.start(context, template.id, template.note);
                            break;
                        case R.id.btn_quotation_note:
                            // The note editor is added as a fragment over the activity's content
                            // view rather than started as a new activity.
                            context.addFragment(android.R.id.content, QuoteTempletNoteFragment.newInstance(template.id), true);
                            break;
                        default:

                            break;
                    }
                }
            };
            holder.btnQuotationEdit.setOnClickListener(listener);
            holder.btnQuotationDel.setOnClickListener(listener);
            holder.btnQuotationGotop.setOnClickListener(listener);
            holder.btnQuotationCopy.setOnClickListener(listener);
            holder.btnQuotationNote.setOnClickListener(listener);

            return convertView;
        }

        /**
         * Holds the row's widgets, found once per inflated row.
         */
        class ViewHolder {

            TextView tvQuotationName, tvTop, tvUpTime;

            RelativeLayout btnQuotationEdit;
            LinearLayout btnQuotationDel, btnQuotationCopy,
                    btnQuotationGotop, btnQuotationNote;
            ImageView ivTop, ivNote;

            View root;

            public ViewHolder(View root) {

                tvQuotationName = (TextView) root.findViewById(R.id.tv_quotation_name);
                tvUpTime = (TextView) root.findViewById(R.id.tv_up_time);
                tvTop = (TextView) root.findViewById(R.id.tv_top);
                btnQuotationEdit = (RelativeLayout) root.findViewById(R.id.btn_quotation_edit);
                btnQuotationDel = (LinearLayout) root.findViewById(R.id.btn_quotation_del);
                btnQuotationCopy = (LinearLayout) root.findViewById(R.id.btn_quotation_copy);
                btnQuotationGotop = (LinearLayout) root.findViewById(R.id.btn_quotation_gotop);
                btnQuotationNote = (LinearLayout) root.findViewById(R.id.btn_quotation_note);
                ivTop = (ImageView) root.findViewById(R.id.iv_top);
                ivNote = (ImageView) root.findViewById(R.id.iv_note);

                this.root = root;
            }
        }
    }
}

/*
 * Lists existing quotations with name, modify time, client name and house type, and gives each row
 * a select button. Tapping select shows a shared progress dialog and fetches the full detail
 * through QuoteManager. On success the detail's quotation id is set to an empty string and
 * QuoteEditorActivity is started with the project's measure id and client name. The hosting
 * activity then finishes. On failure the dialog closes and the error message is shown as a toast.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.Project;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.Quotation;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.ToastUtil;

public class QuoteImportAdapter extends NiftyListAdapter<Quotation> {

    /**
     * Supplies the measure id and client name passed to the editor, so it must be non-null when a
     * select button is tapped.
     */
    Project project;

    NiftyProgressBar pb;

    public QuoteImportAdapter(Activity context, Project project) {
        super(context);
        this.project = project;
        // One progress dialog per adapter, shared by every row's select button.
        pb = NiftyProgressBar.newInstance(getContext()).withMessage("正在加载...");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.b_item_quote_import, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // Recycled rows reuse their cached holder, so all four texts and the button handler
            // are set again on every bind.
            holder = (ViewHolder) convertView.getTag();
        }
        final Quotation quotation = getList().get(position);
        holder.tvQuoteName.setText(quotation.name);
        holder.tvUpTime.setText(quotation.modifyOn);
        holder.tvOwnerName.setText(quotation.clientName);
        holder.tvHouseType.setText(quotation.houseType);
        // Rebound on each bind so the button fetches the quotation currently shown in this row,
        // not the one shown before recycling.
        holder.btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pb.show();
                QuoteManager.getInstance().getQuotationDetail(quotation.id, new SimpleListener<QuotationDetail>() {
                    @Override
                    public void onFinish(QuotationDetail quotationDetail) {
                        pb.dismiss();
                        // Only the fetched detail's id is blanked; the Quotation in the list keeps
                        // its id.
                        quotationDetail.quotation.id = "";
                        QuoteEditorActivity.start(getContext(),quotationDetail,project.measureID,project.clientName);
                        // Finishes the activity passed to the constructor right after starting the
                        // editor, so back from the editor skips the import list.
                        getContext().finish();

                    }

                    @Override
                    public void onError(String message) {
                        // Dismisses the dialog before the toast on failure too, so it never stays
                        // open after a finished request.
                        pb.dismiss();
                        ToastUtil.showLongToast(getContext(), message);
                    }
                });
            }
        });


        return convertView;
    }

    /**
     * Caches the row's child views, so recycled rows skip repeated lookups.
     */
    public class ViewHolder {
        public final View root;
        public final TextView tvQuoteName;
        public final TextView tvOwnerName;
        public final TextView tvHouseType;
        public final Button btnSelect;
        public final TextView tvUpTime;
        public final RelativeLayout rlMain;


        public ViewHolder(View root) {
            tvQuoteName = (TextView) root.findViewById(R.id.tvQuoteName);
            tvOwnerName = (TextView) root.findViewById(R.id.tvOwnerName);
            tvHouseType = (TextView) root.findViewById(R.id.tvHouseType);
            btnSelect = (Button) root.findViewById(R.id.btnSelect);
            tvUpTime = (TextView) root.findViewById(R.id.tvUpTime);
            rlMain = (RelativeLayout) root.findViewById(R.id.rlMain);

            this.root = root;

        }
    }
}

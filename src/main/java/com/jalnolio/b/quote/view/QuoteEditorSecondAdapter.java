/*
 * Shows the items of one room as list rows with name and price, in the same two modes as the room
 * list. In choose mode a tap flips the item's isChoose flag, calls the listener and redraws the
 * list. Otherwise a tap opens AddQuoteItemActivity with that item, and the result is handled in
 * the hosting activity's onActivityResult. There, QuoteEditorSecondActivity merges the result by
 * id.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.common.view.NiftyListAdapter;

public class QuoteEditorSecondAdapter extends NiftyListAdapter<QuotationDetail.RoomItem> {

    /**
     * Switched by the activity's edit, delete and cancel handlers; it decides which icon each row
     * shows and what a tap does.
     */
    private boolean isChooseModel = false;

    /**
     * Must be set before a row is tapped in choose mode, because the click handler calls it
     * without a null check.
     */
    private QuoteEditorSecondActivity.ItemStateChangeListener listener;

    public void setListener(QuoteEditorSecondActivity.ItemStateChangeListener listener) {
        this.listener = listener;
    }

    public QuoteEditorSecondAdapter(Activity context) {
        super(context);
    }

    /**
     * Calls notifyDataSetChanged because every row's icons and click handler depend on the mode.
     */
    public void setIsChooseModel(boolean isChooseModel) {
        this.isChooseModel = isChooseModel;
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row reuses the holder stored as its tag; only fresh rows are inflated and
        // given one.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.b_item_quote_second_editor, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final QuotationDetail.RoomItem info = getList().get(position);
        holder.tvName.setText(info.name);
        holder.tvPrice.setText(info.getPrice() + "");
        if (isChooseModel) {
            holder.ivChoose.setVisibility(View.VISIBLE);
            holder.ivArrow.setVisibility(View.GONE);
            // The listener is rebound on every bind, because a recycled row may have shown another
            // item; redrawing updates the check image.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    info.isChoose = !info.isChoose;
                    listener.onStateChanged();
                    notifyDataSetChanged();
                }
            });
        } else {
            holder.ivChoose.setVisibility(View.GONE);
            holder.ivArrow.setVisibility(View.VISIBLE);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the existing item so AddQuoteItemActivity edits it; the returned copy
                    // replaces the entry with the same id.
                    AddQuoteItemActivity.start(getContext(), info);
                }
            });
        }
        // The check image tracks the flag even while hidden, so selections survive leaving and
        // re-entering choose mode.
        if (info.isChoose) {
            holder.ivChoose.setImageResource(R.drawable.b_choice_p);
        } else {
            holder.ivChoose.setImageResource(R.drawable.b_choice_n);
        }
        return convertView;
    }

    public class ViewHolder {
        public final View root;
        public final ImageView ivChoose;
        public final TextView tvName;
        public final TextView tvPrice;
        public final ImageView ivArrow;

        public ViewHolder(View root) {
            ivChoose = (ImageView) root.findViewById(R.id.ivChoose);
            tvName = (TextView) root.findViewById(R.id.tvName);
            ivArrow = (ImageView) root.findViewById(R.id.ivArrow);
            tvPrice = (TextView) root.findViewById(R.id.tvPrice);
            this.root = root;
        }
    }
}

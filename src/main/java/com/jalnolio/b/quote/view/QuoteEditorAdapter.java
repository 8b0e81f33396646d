/*
 * Shows the rooms of a quotation as list rows, each with a type icon, a name and the room's total
 * price. Rows have two modes, switched through setIsChooseModel. In choose mode a tap flips the
 * room's isChoose flag, notifies the listener and redraws the list. Otherwise a tap opens
 * QuoteEditorSecondActivity for that room, and its result comes back to the hosting activity.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.b.util.Util;
import com.jalnolio.common.view.NiftyListAdapter;

public class QuoteEditorAdapter extends NiftyListAdapter<QuotationDetail.Room> {

    /**
     * When true, rows show the selection mark and taps toggle selection instead of opening the
     * room editor.
     */
    private boolean isChooseModel = false;

    /**
     * Notified after each selection toggle so the host screen can update its controls; it must be
     * set before any row is tapped in choose mode, because the click handler calls it without a
     * check.
     */
    private QuoteEditorActivity.ItemStateChangeListener listener;

    public void setListener(QuoteEditorActivity.ItemStateChangeListener listener) {
        this.listener = listener;
    }

    public QuoteEditorAdapter(Activity context) {
        super(context);
    }

    /**
     * Redraws every visible row, because getView reads the mode to decide each row's icon
     * visibility and click handler.
     */
    public void setIsChooseModel(boolean isChooseModel) {
        this.isChooseModel = isChooseModel;
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: a row is inflated and its holder stored as the tag only when none is
        // passed in, so every field set below must be set on both paths.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.b_item_quote_editor, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final QuotationDetail.Room info = getList().get(position);
        holder.ivIcon.setImageResource(Util.getIconByType(info.type.toInt()));
        holder.tvName.setText(info.name);
        // Appending "" turns the numeric total into text.
        holder.tvPrice.setText(info.getTotalPrice() + "");
        if (isChooseModel) {
            holder.ivChoose.setVisibility(View.VISIBLE);
            holder.ivArrow.setVisibility(View.GONE);
            // The click listener is replaced on every bind because a recycled row may have shown
            // another room; the flag is flipped on the model object itself.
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
            // Outside choose mode, startActivityForResult runs with request code 1000 from the
            // adapter's context.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuoteEditorSecondActivity.start(getContext(), info);
                }
            });
        }
        // The check image follows the flag even while hidden, so a row keeps its state when choose
        // mode is switched off and on again.
        if (info.isChoose) {
            holder.ivChoose.setImageResource(R.drawable.b_choice_p);
        } else {
            holder.ivChoose.setImageResource(R.drawable.b_choice_n);
        }
        return convertView;
    }

    /**
     * Caches the row's child views once per inflated row, so rebinding skips repeated findViewById
     * lookups.
     */
    public class ViewHolder {
        public final View root;
        public final ImageView ivChoose;
        public final ImageView ivIcon;
        public final TextView tvName;
        public final TextView tvPrice;
        public final ImageView ivArrow;

        public ViewHolder(View root) {
            ivChoose = (ImageView) root.findViewById(R.id.ivChoose);
            ivIcon = (ImageView) root.findViewById(R.id.ivIcon);
            ivArrow = (ImageView) root.findViewById(R.id.ivArrow);
            tvName = (TextView) root.findViewById(R.id.tvName);
            tvPrice = (TextView) root.findViewById(R.id.tvPrice);
            this.root = root;
        }
    }
}

/*
 * Renders a room's items with their name and price and switches every row's behaviour on
 * isChooseModel. In choose mode, a row shows a tick image, and a click toggles the item's isChoose
 * flag, notifies the listener and redraws. Otherwise a row shows an arrow, and a click opens
 * AddSecondLevelQuoteItemActivity for that item. Ticks live on the RoomItem objects themselves, so
 * the activity's delete step reads them directly and they persist across mode switches.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.model.TemplateDetail.RoomItem;
import com.jalnolio.common.view.NiftyListAdapter;

public class TemplateEditorSecondAdapter extends NiftyListAdapter<RoomItem> {
    private boolean isChooseModel = false;
    /**
     * Called without a null check on each tick click, so it must be set before choose mode is
     * used.
     */
    private TemplateEditorSecondActivity.ItemStateChangeListener listener;

    public TemplateEditorSecondAdapter(Activity context) {
        super(context);
    }

    public void setListener(TemplateEditorSecondActivity.ItemStateChangeListener listener) {
        this.listener = listener;
    }

    public void setIsChooseModel(boolean isChooseModel) {
        this.isChooseModel = isChooseModel;
        // Redraws the list so every visible row switches between tick and arrow at once.
        notifyDataSetChanged();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycles rows and keeps their ViewHolder in the view tag so findViewById runs only once
        // per inflated row.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.b_item_template_second_editor, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final RoomItem info = getList().get(position);
        holder.tvName.setText(info.name);
        holder.tvPrice.setText("" + info.getPrice());

        if (isChooseModel) {
            holder.ivChoose.setVisibility(View.VISIBLE);
            holder.ivArrow.setVisibility(View.GONE);
            // The click listener is reassigned on every bind because a recycled row may show a
            // different item or a different mode.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    info.isChoose = !info.isChoose;
                    listener.onStateChanged();
                    notifyDataSetChanged();
                }
            });

        } else {
            holder.ivChoose.setVisibility(View.GONE);
            holder.ivArrow.setVisibility(View.VISIBLE);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    AddSecondLevelQuoteItemActivity.start(getContext(), info);
                }
            });
        }

        // The tick image is updated even while it is hidden, so it is already correct when choose
        // mode turns on.
        if (info.isChoose) {
            holder.ivChoose.setImageResource(R.drawable.b_choice_p);
        } else {
            holder.ivChoose.setImageResource(R.drawable.b_choice_n);
        }

        return convertView;

    }

    public class ViewHolder {
        public final ImageView ivChoose;
        public final TextView tvName;
        public final ImageView ivArrow;
        public final TextView tvPrice;
        public final View root;

        public ViewHolder(View root) {
            ivChoose = (ImageView) root.findViewById(R.id.ivChoose);
            tvName = (TextView) root.findViewById(R.id.tvName);
            ivArrow = (ImageView) root.findViewById(R.id.ivArrow);
            tvPrice = (TextView) root.findViewById(R.id.tvPrice);
            this.root = root;
        }
    }

}

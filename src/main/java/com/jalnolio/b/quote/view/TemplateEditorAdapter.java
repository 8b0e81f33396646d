/*
 * Binds each template room to a row with its type icon and name, reusing recycled rows through a
 * ViewHolder kept as the view's tag; tapping a row hands that room to
 * TemplateEditorSecondActivity.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.b.util.Util;
import com.jalnolio.common.view.NiftyListAdapter;

/**
 * List adapter for the rooms of a quote template; a row opens the room for editing.
 */
public class TemplateEditorAdapter extends NiftyListAdapter<TemplateDetail.Room> {

    public TemplateEditorAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.b_item_template_editor, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // info is final so the click listener captures this row's room; the listener is replaced
        // on every bind, so a recycled row never opens the room it showed before.
        final TemplateDetail.Room info = getList().get(position);
        holder.ivIcon.setImageResource(Util.getIconByType(info.type.toInt()));
        holder.tvName.setText(info.name);
        // The result comes back to TemplateEditorActivity under request 1000, matched by hashCode.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TemplateEditorSecondActivity.start(getContext(), info);
            }
        });
        return convertView;
    }

    /**
     * Holds the row's views so findViewById runs once per inflated row, not on each bind; ivArrow
     * is looked up but getView never changes it.
     */
    public class ViewHolder {
        public final View root;
        public final ImageView ivIcon;
        public final TextView tvName;
        public final ImageView ivArrow;

        public ViewHolder(View root) {
            ivIcon = (ImageView) root.findViewById(R.id.ivIcon);
            tvName = (TextView) root.findViewById(R.id.tvName);
            ivArrow = (ImageView) root.findViewById(R.id.ivArrow);
            this.root = root;
        }
    }
}

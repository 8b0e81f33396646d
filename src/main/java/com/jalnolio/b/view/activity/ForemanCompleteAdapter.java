/*
 * Binds a foreman's completed-case entries to list rows, one b_item_foreman_complete row per entry
 * held by the NiftyListAdapter base. getView inflates a row only when no recycled view is offered.
 * It caches the row's child views in a ViewHolder stored as the row's tag. On every call it
 * refills the row from the entry at that position, so a recycled row shows the current entry.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.ForemanDetail;
import com.jalnolio.common.view.NiftyListAdapter;
import com.sunny.ImageLoader;

public class ForemanCompleteAdapter extends NiftyListAdapter<ForemanDetail.CaselistEntity> {

    public ForemanCompleteAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = getInflater().inflate(R.layout.b_item_foreman_complete, null);

            holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvMsg = (TextView) convertView.findViewById(R.id.tvMsg);
            holder.tvCost = (TextView) convertView.findViewById(R.id.tvCost);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ForemanDetail.CaselistEntity info = getList().get(position);
        // The picture goes through ImageLoader, with case_loading set as the loading image for the
        // row's ImageView.
        ImageLoader.load(info.picUrl).loading(R.drawable.case_loading).in(holder.ivPic);
        holder.tvTitle.setText(info.description);
        // Area, house type and style join into one line: area 90, type "3-room" and style "modern"
        // give "90m²  3-room   modern", with two spaces and then three.
        holder.tvMsg.setText(info.area + "m²" + "  " + info.houseType + "   " + info.style);
        // Concatenating with an empty string shows the cost in its plain string form.
        holder.tvCost.setText(info.cost + "");
        holder.tvTime.setText("竣工：" + info.endDate);
        return convertView;
    }

    static class ViewHolder {
        ImageView ivPic;
        TextView tvTitle, tvMsg, tvCost, tvTime;
    }
}

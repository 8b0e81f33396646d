package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model.HomepageInfo;
import com.jalnolio.common.view.NiftyListAdapter;

/**
 * 工长动态list
 */
public class DynamicAdapter extends NiftyListAdapter<HomepageInfo.Dynamic> {

    public DynamicAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_dynamic, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
            holder.tvOwner = (TextView) convertView.findViewById(R.id.tvOwner);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HomepageInfo.Dynamic dynamic = getList().get(position);
        holder.tvTitle.setText(dynamic.title);
        holder.tvTitle.setBackgroundResource(dynamic.isContract == 1 ? R.color.dynamic_contract : R.color.dynamic_measure);
        holder.tvDate.setText(dynamic.date);
        holder.tvContent.setText(Html.fromHtml("恭喜" + dynamic.city +
                "<font color='#333333'>  " + dynamic.chiefName + "  </font>工长" + dynamic.tips));
        holder.tvAddress.setText(dynamic.city + "  " + dynamic.address);
        holder.tvOwner.setText("业主：" + dynamic.owner);
        return convertView;
    }

    static class ViewHolder {
        TextView tvTitle, tvDate, tvContent, tvAddress, tvOwner;
    }
}

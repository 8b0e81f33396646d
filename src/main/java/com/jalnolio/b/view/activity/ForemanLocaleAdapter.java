/*
 * Binds the on-site update entries from a foreman's detail to list rows. It inflates
 * b_item_foreman_locale only when no recycled view is given and keeps the child views in a
 * ViewHolder tag. Each getView call refills the image, title, summary and posting time from the
 * entry at that position.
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
import com.sunny.ImageLoader2;
import com.sunny.cache.CacheWorker;

public class ForemanLocaleAdapter extends NiftyListAdapter<ForemanDetail.ZxxclistEntity> {

    public ForemanLocaleAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = getInflater().inflate(R.layout.b_item_foreman_locale, null);

            holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvMsg = (TextView) convertView.findViewById(R.id.tvMsg);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ForemanDetail.ZxxclistEntity info = getList().get(position);
        // The picture is requested through ImageLoader2 with a CacheWorker sized from the
        // ImageView's width and height at bind time, and case_loading as the loading image.
        ImageLoader2.loadRemote(info.picUrl, holder.ivPic, new CacheWorker.Builder(holder.ivPic.getWidth(), holder.ivPic.getHeight()).setLoadingImage(R.drawable.case_loading));
        holder.tvTitle.setText(info.title);
        holder.tvMsg.setText(info.summary);
        // The posting time is shown after a fixed label and colon.
        holder.tvTime.setText("发布：" + info.addTime);
        return convertView;
    }

    static class ViewHolder {
        ImageView ivPic;
        TextView tvTitle, tvMsg, tvTime;
    }
}

package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.BNew;
import com.jalnolio.b.view.activity.H5Activity;
import com.jalnolio.b.view.activity.ImageListActivity;
import com.jalnolio.common.view.NiftyListAdapter;
import com.sunny.ImageLoader;

/**
 * 装修资讯list：图集打开图片列表，其余打开资讯页面
 */
public class NewsAdapter extends NiftyListAdapter<BNew> {

    /** list_news_type：1 文章，2 图集，3 视频 */
    public static final int TYPE_PICTURE = 2;

    public NewsAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_news, null);
            holder = new ViewHolder();
            holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.tvClicks = (TextView) convertView.findViewById(R.id.tvClicks);
            holder.tvDuration = (TextView) convertView.findViewById(R.id.tvDuration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final BNew news = getList().get(position);
        ImageLoader.load(news.pic).loading(R.drawable.news_loading).in(holder.ivPic);
        holder.tvTitle.setText(news.title);
        holder.tvTime.setText(news.time);
        holder.tvClicks.setText(getContext().getString(R.string.news_clicks, news.clicks));
        if (TextUtils.isEmpty(news.duration)) {
            holder.tvDuration.setVisibility(View.GONE);
        } else {
            holder.tvDuration.setVisibility(View.VISIBLE);
            holder.tvDuration.setText(news.duration);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (news.type == TYPE_PICTURE) {
                    ImageListActivity.showActivity(getContext(), news.id, news.type);
                } else {
                    H5Activity.showActivity(getContext(), news.url, news.title);
                }
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView ivPic;
        TextView tvTitle, tvTime, tvClicks, tvDuration;
    }
}

package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.SystemMessage;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.hive.util.TimeUtil;

/**
 * 系统消息列表
 */
public class ClubMsgAdapter extends NiftyListAdapter<SystemMessage> {

	public ClubMsgAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent, so the layout params of the row's XML root are ignored.
			convertView = getInflater().inflate(R.layout.item_club_msg, null);
			holder = new ViewHolder();
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.tvDetail = (TextView) convertView.findViewById(R.id.tvDetail);
			// The holder is built once per new row and reused through the tag when the row is
			// recycled.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The position indexes getList() directly.
		SystemMessage info = getList().get(position);
		// The server's add_time is shown as sent; without it the time comes from the stamp.
		if (!TextUtils.isEmpty(info.time)) {
			holder.tvTime.setText(info.time);
		} else {
			holder.tvTime.setText(TimeUtil.getChatTime(info.lastUpdateOn));
		}
		holder.tvContent.setText(info.content);
		// Only a message with a link opens a page, so only it offers the detail label.
		holder.tvDetail.setVisibility(TextUtils.isEmpty(info.url) ? View.GONE : View.VISIBLE);
		return convertView;
	}

	/**
	 * Filled only in getView, for a newly inflated row.
	 */
	static class ViewHolder {
		TextView tvTime, tvContent, tvDetail;
	}
}

/*
 * Binds construction progress posts into list rows: a date block, an optional playable voice clip,
 * the work stage, the description, the publish time and a grid of photos. Each row reuses a cached
 * holder and hides the parts whose fields are empty. Tapping a photo opens ProjectEnlargeActivity
 * at that photo's index.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.Post;
import com.jalnolio.b.view.activity.ProjectEnlargeActivity;
import com.jalnolio.common.util.PlayerEngine;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.common.view.NinePicLayout;
import com.sunny.ImageLoader2;

public class ConstructionDetailAdapter extends NiftyListAdapter<Post>{

	public ConstructionDetailAdapter(Activity context) {
		super(context);
	}
	static class ViewHolder {
		TextView tvMonth;
		TextView tvDay;
		TextView tvStatus;
		TextView tvContent;
		TextView tvTime;
		NinePicLayout nicePic;
		TextView tvVoice;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.item_decoration_state, null);
			holder = new ViewHolder();
			holder.tvMonth = (TextView) convertView.findViewById(R.id.tv_month);
			holder.tvDay = (TextView) convertView.findViewById(R.id.tv_day);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvVoice = (TextView) convertView.findViewById(R.id.tvVoice);
			holder.nicePic = (NinePicLayout) convertView.findViewById(R.id.nicePic);
			convertView.setTag(holder);
		} else {
			holder =  (ViewHolder) convertView.getTag();
		}
		
		final Post info = getList().get(position);
		// When dateB equals the literal 今天, the month is hidden and dateB is shown unchanged.
		// Otherwise the month comes from dateS and 日 is appended to the day.
		if (info.dateB.equals("今天")) {
			holder.tvMonth.setVisibility(View.GONE);
			holder.tvDay.setText(info.dateB);
		} else {
			holder.tvMonth.setVisibility(View.VISIBLE);
			holder.tvMonth.setText(info.dateS);
			holder.tvDay.setText(info.dateB+"日");
		}
		// A non-empty audio URL shows the length with a seconds mark. A tap hands the URL straight
		// to the shared PlayerEngine.
		if (TextUtils.isEmpty(info.audioURL)) {
			holder.tvVoice.setVisibility(View.GONE);
		} else {
			holder.tvVoice.setVisibility(View.VISIBLE);
			holder.tvVoice.setText(info.audioLength+"\"");
			holder.tvVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayerEngine.getInstance().play(info.audioURL);
				}
			});
		}
		if (!TextUtils.isEmpty(info.progress)) {
			holder.tvStatus.setVisibility(View.VISIBLE);
			// The stage is shown with a fixed label prefix and is hidden when progress is empty.
			holder.tvStatus.setText("施工阶段："+info.progress);
		} else {
			holder.tvStatus.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(info.description)) {
			holder.tvContent.setVisibility(View.VISIBLE);
			holder.tvContent.setText(info.description);
		} else {
			holder.tvContent.setVisibility(View.GONE);
		}
		holder.tvTime.setText(info.publishTime);
		//施工图片
		holder.nicePic.removeAllViews();
		if (info.pictures != null && info.pictures.size()>0) {
			 for (int i = 0; i < info.pictures.size();i++){
				 // The index is copied into a final local so each click listener opens the
				 // enlarged view at its own photo.
				 final int posi = i;
				 String url = info.pictures.get(i);
				 ImageView iv = new ImageView(getContext());
				 iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoader2.loadRemote(url, iv);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ProjectEnlargeActivity.showActivity(getContext(), info, posi);
					}
				});
				holder.nicePic.addView(iv);
			 }
		}
		return convertView;
	}

}

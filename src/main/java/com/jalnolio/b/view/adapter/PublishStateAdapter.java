/*
 * Shows construction statuses as tags, of which at most one can be selected at a time;
 * selectedPosition holds the chosen row, or -1 for none. Tapping a tag toggles it and redraws
 * every row so the backgrounds follow the selection. getStateId reads the choice back.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model.ConstructionStatus;
import com.jalnolio.common.view.NiftyListAdapter;

public class PublishStateAdapter extends NiftyListAdapter<ConstructionStatus> {

	public PublishStateAdapter(Activity context) {
		super(context);
	}

	private int selectedPosition = -1;

	/**
	 * Returns the selected status's no as text, or an empty string when nothing is selected; for
	 * example, a selected item with no 5 gives "5".
	 */
	public String getStateId() {
		if (selectedPosition == -1) {
			return "";
		}
		int no = getList().get(selectedPosition).no;
		return "" + no;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.item_publish_state, null);
			holder = new ViewHolder();
			holder.llStatus = (LinearLayout) convertView.findViewById(R.id.llStatus);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ConstructionStatus info = getList().get(position);
		holder.tvStatus.setText(info.des);
		if (selectedPosition == position) {
			holder.llStatus.setBackgroundResource(R.drawable.status_tag_press);
		} else {
			holder.llStatus.setBackgroundResource(R.drawable.status_tag_normal);
		}
		holder.tvStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the selected tag again clears the selection, and tapping another tag
				// moves the selection there.
				if (selectedPosition == position) {
					selectedPosition = -1;
				} else {
					selectedPosition = position;
				}
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	static class ViewHolder {
		LinearLayout llStatus;
		TextView tvStatus;
	}

}

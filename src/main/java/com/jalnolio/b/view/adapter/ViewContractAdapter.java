package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.common.view.NiftyListAdapter;

import java.util.HashMap;

/**
 * 合同详情的条目：每行一个名称和对应的值
 */
public class ViewContractAdapter extends NiftyListAdapter<HashMap<String, String>> {

	public ViewContractAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.item_view_contract, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvValue = (TextView) convertView.findViewById(R.id.tvValue);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> info = getList().get(position);
		holder.tvName.setText(info.get("name"));
		holder.tvValue.setText(info.get("value"));
		return convertView;
	}

	static class ViewHolder {
		TextView tvName;
		TextView tvValue;
	}

}

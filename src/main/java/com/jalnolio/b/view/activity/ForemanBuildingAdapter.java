/*
 * Builds the rows of a foreman's building list by filling five text fields of
 * b_item_foreman_building from each ForemanDetail.DecoratinglistEntity in the adapter's list.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.ForemanDetail;
import com.jalnolio.common.view.NiftyListAdapter;

public class ForemanBuildingAdapter extends NiftyListAdapter<ForemanDetail.DecoratinglistEntity> {


	public ForemanDetail foremanDetail;
	public void setForemanDetail(ForemanDetail foremanDetail) {
		this.foremanDetail = foremanDetail;

	}
	public ForemanBuildingAdapter(Activity context) {
		super(context);

	}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holderText;
			// Recycled rows reuse the ViewHolder in their tag, so the five lookups run only when a
			// row is first inflated.
			if(null == convertView) {
				holderText = new ViewHolder();
				convertView	= getInflater().inflate(R.layout.b_item_foreman_building, null);
				holderText.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
				holderText.tvHouseType = (TextView) convertView.findViewById(R.id.tvHouseType);
				holderText.tvArea = (TextView) convertView.findViewById(R.id.tvArea);
				holderText.tvBudget = (TextView) convertView.findViewById(R.id.tvBudget);
				holderText.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				convertView.setTag(holderText);
			} else {
				holderText = (ViewHolder) convertView.getTag();
			}

			ForemanDetail.DecoratinglistEntity info = getList().get(position);

			holderText.tvAddress.setText(info.address);
			// Joins the counts with their unit characters; room 3, hall 2 and toilet 1, for
			// example, give "3室2厅1卫", an area of 89 becomes "89m²" and a totalAmount of 120000
			// becomes "120000元".
			holderText.tvHouseType.setText(info.room + "室"+info.hall+"厅"+info.toilet+"卫");
			holderText.tvArea.setText(info.area + "m²");
			holderText.tvBudget.setText(info.totalAmount+"元");
			holderText.tvTime.setText(info.startDate);


			return convertView;
		}

		/**
		 * Declared static so it holds no reference to the adapter; getView fills its fields once
		 * per inflated row.
		 */
		static class ViewHolder {

			TextView tvAddress, tvHouseType, tvArea, tvBudget, tvTime;


		}


	}

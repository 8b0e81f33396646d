/*
 * Shows job postings, one row per Recruit, filling in the work type, city, pay and date, plus a
 * certification mark shown only when verify is set. The phone icon opens the dialer with the
 * posting's number. It shows a toast instead when the number is empty or CameraUtil reports no
 * dialer. Views are looked up once per inflated row in ViewHolder and reused when rows are
 * recycled.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.Recruit;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.CameraUtil;
import com.jalnolio.hive.util.ToastUtil;

/**
 * 人才招聘list
 */
public class RecruitListAdapter extends NiftyListAdapter<Recruit> {

	public RecruitListAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.item_recruit_job_list, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Recruit recruit = getList().get(position);
		holder.tvWorkcate.setText(recruit.workType);
		holder.tvCity.setText(recruit.cityName);
		holder.tvPay.setText(recruit.pay);
		holder.tvAddTime.setText(recruit.date);
		// A new listener is set on every bind, so it captures the Recruit of the current position.
		holder.ivMobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tel = recruit.mobile;
				if (TextUtils.isEmpty(tel)) {
					ToastUtil.showLongToast(App.getContext(), "电话号码暂不可用");
					return;
				}

				try {
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					if (CameraUtil.isIntentAvailable(App.getContext(), Intent.ACTION_DIAL)) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (TextUtils.isEmpty(tel) ? "400-000-0000" : tel)));
						// NEW_TASK is needed because the activity is started from the application
						// context rather than from an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse("tel:" + (TextUtils.isEmpty(tel) ? "400-000-0000" : tel)));
						App.getContext().startActivity(intent);
					} else {
						ToastUtil.showLongToast(App.getContext(), "此设备不支持");
					}
				} catch (Exception e) {
					// If the first attempt throws, a second intent carrying only the flags and the
					// tel: data is tried, and any exception from it is ignored.
					try {
						if (CameraUtil.isIntentAvailable(App.getContext(), Intent.ACTION_DIAL)) {
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse("tel:" + (TextUtils.isEmpty(tel) ? "400-000-0000" : tel)));
							App.getContext().startActivity(intent);
						} else {
							ToastUtil.showLongToast(App.getContext(), "此设备不支持");
						}
					} catch (Exception e2) {
					}
				}
			}
		});
		// Both branches set the visibility, so a recycled row never keeps the mark of an earlier
		// posting.
		if (recruit.verify)
			holder.ivCertificationMark.setVisibility(View.VISIBLE);
		else
			holder.ivCertificationMark.setVisibility(View.GONE);
		return convertView;

	}

	class ViewHolder {

		public View root;

		/**
		 * Finds the row's views once at inflation, so getView does not search the layout again on
		 * each bind.
		 */
		public ViewHolder(View root) {
			tvWorkcate = (TextView) root.findViewById(R.id.tv_workcate);
			tvCity = (TextView) root.findViewById(R.id.tv_city);
			tvPay = (TextView) root.findViewById(R.id.tv_pay);
			tvAddTime = (TextView) root.findViewById(R.id.tv_addtime);
			ivMobile = (ImageView) root.findViewById(R.id.iv_mobile);
			ivCertificationMark = (ImageView) root.findViewById(R.id.iv_certification_mark);
			this.root = root;
		}

		TextView tvWorkcate;
		TextView tvCity;
		TextView tvPay;
		TextView tvAddTime;
		ImageView ivMobile;
		ImageView ivCertificationMark;
	}

}

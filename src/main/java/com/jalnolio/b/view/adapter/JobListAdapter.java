/*
 * Shows job rows in a list by binding each Job's work type, city, pay and date into a recycled row
 * layout, with a certification mark for verified jobs. Tapping a row's phone icon opens the system
 * dialer with that job's number. A toast appears instead when the number is empty or no app
 * handles a dial intent.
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
import com.jalnolio.b.model2.Job;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.CameraUtil;
import com.jalnolio.hive.util.ToastUtil;

public class JobListAdapter extends NiftyListAdapter<Job> {

	public JobListAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its child
		// views are looked up once; otherwise the holder cached in the tag is reused.
		if (convertView == null) {
			convertView = getInflater().inflate(
					R.layout.item_recruit_job_list, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Job job = getList().get(position);

		holder.tvWorkcate.setText(job.workType);
		holder.tvCity.setText(job.cityName);
		holder.tvPay.setText(job.pay);
		holder.tvAddTime.setText(job.date);

		// The listener is set again on every bind because a recycled row would otherwise keep its
		// closure over the previous job and dial that number.
		holder.ivMobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tel = job.mobile;
				if (TextUtils.isEmpty(tel)) {
					ToastUtil.showLongToast(App.getContext(), "电话号码暂不可用");
				} else {
					try {
						if (CameraUtil.isIntentAvailable(App.getContext(),
								Intent.ACTION_DIAL)) {
							Intent intent = new Intent(
									Intent.ACTION_DIAL,
									Uri.parse("tel:"
											+ (TextUtils.isEmpty(tel) ? "400-000-0000"
													: tel)));
							// startActivity is called on App.getContext(), and Android requires
							// this new-task flag when that context is not an Activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri
									.parse("tel:"
											+ (TextUtils.isEmpty(tel) ? "400-000-0000"
													: tel)));
							App.getContext().startActivity(intent);
						} else {
							ToastUtil.showLongToast(App.getContext(), "此设备不支持");
						}
					} catch (Exception e) {
						// If building or starting the first intent throws, the dial is tried once
						// more with the action and number set separately; an exception here ends
						// the click with no message.
						try {
							if (CameraUtil.isIntentAvailable(App.getContext(),
									Intent.ACTION_DIAL)) {
								Intent intent = new Intent(Intent.ACTION_DIAL);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setData(Uri
										.parse("tel:"
												+ (TextUtils.isEmpty(tel) ? "400-000-0000"
														: tel)));
								App.getContext().startActivity(intent);
							} else {
								ToastUtil.showLongToast(App.getContext(), "此设备不支持");
							}
						} catch (Exception e2) {
						}
					}
				}
			}
		});

		// Both branches are needed because a recycled row keeps the visibility it had for its last
		// job.
		if (job.verify) {
			holder.ivCertificationMark.setVisibility(View.VISIBLE);
		} else {
			holder.ivCertificationMark.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView tvWorkcate, tvCity, tvPay, tvAddTime;
		ImageView ivMobile, ivCertificationMark;
		View root;

		public ViewHolder(View root) {
			tvWorkcate = (TextView) root.findViewById(R.id.tv_workcate);
			tvCity = (TextView) root.findViewById(R.id.tv_city);
			tvPay = (TextView) root.findViewById(R.id.tv_pay);
			tvAddTime = (TextView) root.findViewById(R.id.tv_addtime);
			ivMobile = (ImageView) root.findViewById(R.id.iv_mobile);
			ivCertificationMark = (ImageView) root
					.findViewById(R.id.iv_certification_mark);
			this.root = root;
		}
	}
}

/*
 * Lists the user's own job posts with work type, city, pay, date and a certification mark for
 * verified jobs, reusing the row layout of MyRecruitListAdapter. Tapping opens
 * ReleaseRecruitJobActivity with the job and 1 as its last argument. Long-pressing shows a
 * confirmation dialog, and on OK UniverseManager deletes the job by id. The row leaves the list
 * only in the success callback, which then redraws and shows a toast.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model2.Job;
import com.jalnolio.b.view.activity.ReleaseRecruitJobActivity;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.hive.util.ToastUtil;

public class MyJobListAdapter extends NiftyListAdapter<Job> {

	public MyJobListAdapter(Activity context) {
		super(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New rows are inflated and their views cached in a ViewHolder stored as the tag; recycled
		// rows reuse that holder.
		if (convertView == null) {
			convertView = getInflater().inflate(
					R.layout.item_my_recruit_job_list, null);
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
		// Set in both branches because a recycled row keeps the mark from the job it showed
		// before.
		if (job.verify) {
			holder.ivCertificationMark.setVisibility(View.VISIBLE);
		} else {
			holder.ivCertificationMark.setVisibility(View.GONE);
		}

		// Listeners are set on each bind so their closures capture the job now at this position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReleaseRecruitJobActivity.start(getContext(), null, job, 1);
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				NiftyDialog.newInstance(getContext()).withMessage("确认删除？")
						.withBtnOkClick(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UniverseManager.getInstance().delJob(job.id,
										new SimpleListener<Object>() {
											@Override
											public void onFinish(Object obj) {
												// Removes the deleted job itself, not the position
												// bound when the row was drawn, which is stale once
												// the list changed before the server replied.
												getList().remove(job);
												notifyDataSetChanged();
												ToastUtil.showLongToast(
														getContext(), "删除成功");
											}

											@Override
											public void onError(String msg) {
												// An empty error message produces no toast and
												// leaves the list as it was.
												if (!TextUtils.isEmpty(msg)) {
													ToastUtil.showLongToast(
															getContext(), msg);
												}
											}
										});
							}
						}).show();
				// True consumes the long press, so the tap listener does not also fire.
				return true;
			}
		});

		return convertView;
	}

	class ViewHolder {
		TextView tvWorkcate, tvCity, tvPay, tvAddTime;
		ImageView ivCertificationMark;
		View root;

		public ViewHolder(View root) {
			tvWorkcate = (TextView) root.findViewById(R.id.tv_workcate);
			tvCity = (TextView) root.findViewById(R.id.tv_city);
			tvPay = (TextView) root.findViewById(R.id.tv_pay);
			tvAddTime = (TextView) root.findViewById(R.id.tv_addtime);
			ivCertificationMark = (ImageView) root
					.findViewById(R.id.iv_certification_mark);
			this.root = root;
		}
	}
}

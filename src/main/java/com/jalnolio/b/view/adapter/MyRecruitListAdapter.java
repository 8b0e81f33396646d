/*
 * Lists the user's own recruit posts in the same row layout as MyJobListAdapter, showing work
 * type, city, pay, date and a certification mark for verified entries. A tap opens
 * ReleaseRecruitJobActivity with the recruit first, null for the job and 0 last. A long press asks
 * for confirmation and then calls UniverseManager.delRecruit with the recruit's id. The row is
 * removed and the list redrawn only when that call reports success.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model2.Recruit;
import com.jalnolio.b.view.activity.ReleaseRecruitJobActivity;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.hive.util.ToastUtil;

public class MyRecruitListAdapter extends NiftyListAdapter<Recruit> {

	Context context;

	public MyRecruitListAdapter(Activity context) {
		super(context);
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflating only for a null convertView, and caching the holder in the tag, keeps
		// findViewById off the recycled path.
		if (convertView == null) {
			convertView = getInflater().inflate(
					R.layout.item_my_recruit_job_list, null);

			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Recruit mRecruit = getList().get(position);

		holder.tvWorkcate.setText(mRecruit.workType);
		holder.tvCity.setText(mRecruit.cityName);
		holder.tvPay.setText(mRecruit.pay);
		holder.tvAddTime.setText(mRecruit.date);

		// Both branches set visibility since a recycled row would otherwise keep the previous
		// recruit's mark.
		if (mRecruit.verify) {
			holder.ivCertificationMark.setVisibility(View.VISIBLE);
		} else {
			holder.ivCertificationMark.setVisibility(View.GONE);
		}

		// Registered again on each bind so a recycled row opens the recruit it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReleaseRecruitJobActivity.start(getContext(), mRecruit, null, 0);
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				NiftyDialog.newInstance(getContext()).withMessage("确认删除？")
						.withBtnOkClick(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UniverseManager.getInstance().delRecruit(
										mRecruit.id,
										new SimpleListener<Object>() {
											@Override
											public void onFinish(Object obj) {
												// Removes the recruit object, not the position bound
												// when the row was drawn, which is stale once the
												// list changed before the reply.
												getList().remove(mRecruit);
												notifyDataSetChanged();
												ToastUtil.showLongToast(
														getContext(), "删除成功");
											}

											@Override
											public void onError(String msg) {
												// A failed delete with no message shows nothing and
												// leaves the row in place.
												if (!TextUtils.isEmpty(msg)) {
													ToastUtil.showLongToast(
															getContext(), msg);
												}
											}
										});

							}
						}).show();
				// Returning true marks the long press as handled, so no tap follows it.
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

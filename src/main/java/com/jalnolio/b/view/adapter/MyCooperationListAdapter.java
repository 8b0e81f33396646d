/*
 * Lists the user's own cooperation posts, each row showing a new-or-old renovation label, city,
 * area, house type, budget, time, progress and a certification mark. Tapping a row reopens it in
 * ReleaseCooperationActivity. Long-pressing asks for confirmation and then asks UniverseManager to
 * delete it. The post leaves the list only after the callback reports success.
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
import com.jalnolio.b.model2.Cooperation;
import com.jalnolio.b.view.activity.ReleaseCooperationActivity;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.hive.util.ToastUtil;

public class MyCooperationListAdapter extends NiftyListAdapter<Cooperation> {
	Activity context;

	public MyCooperationListAdapter(Activity context) {
		super(context);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = getInflater().inflate(
					R.layout.item_my_cooperationlist, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Cooperation mCooperation = getList().get(position);

		if (mCooperation.isNew) {
			holder.tvNewOld.setText("新房装修");
		} else {
			holder.tvNewOld.setText("老房装修");
		}
		holder.tvCity.setText(mCooperation.cityName);
		// Labels are built by concatenation; for example, area 90 becomes "90平米" and budget 50000
		// becomes "预算50000元".
		holder.tvArea.setText(mCooperation.area + "平米");
		holder.tvHouseType.setText(mCooperation.houseName);
		holder.tvBudget.setText("预算" + mCooperation.budget + "元");
		holder.tvAddTime.setText(mCooperation.time);
		// Only progress 1 gets dark red and any other value gets light green; the text is
		// progressName either way, and the color is set on every bind because recycled rows keep
		// their last color.
		if (mCooperation.progress == 1) {
			holder.tvProgress.setText(mCooperation.progressName);
			holder.tvProgress.setTextColor(getContext().getResources()
					.getColor(R.color.dark_red));
		} else {
			holder.tvProgress.setText(mCooperation.progressName);
			holder.tvProgress.setTextColor(getContext().getResources()
					.getColor(R.color.light_green));
		}
		if (mCooperation.auth) {
			holder.ivCertificationMark.setVisibility(View.VISIBLE);
		} else {
			holder.ivCertificationMark.setVisibility(View.GONE);
		}

		// Listeners are replaced on each bind so a recycled row acts on the cooperation it now
		// shows, captured as mCooperation.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReleaseCooperationActivity.start(getContext(), mCooperation);
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				NiftyDialog.newInstance(getContext()).withMessage("确认删除？")
						.withBtnOkClick(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UniverseManager.getInstance().delCooperation(
										mCooperation.id,
										new SimpleListener<Object>() {

											// List.remove(Object) drops the first element equal to
											// mCooperation rather than a position, so rows that
											// shifted while the request ran are still handled; if
											// nothing matches, the list is unchanged and only the
											// redraw runs.
											@Override
											public void onFinish(Object obj) {
												ToastUtil.showLongToast(
														getContext(), "删除成功");
												getList().remove(mCooperation);
												notifyDataSetChanged();
											}

											@Override
											public void onError(String msg) {
												// An error with an empty message shows nothing and
												// leaves the row in place.
												if (!TextUtils.isEmpty(msg)) {
													ToastUtil.showLongToast(
															getContext(), msg);
												}
											}
										});
							}
						}).show();
				// Returning true consumes the long press, so the row's click listener does not
				// also open the editor.
				return true;
			}
		});

		return convertView;
	}

	class ViewHolder {
		TextView tvNewOld, tvCity, tvArea, tvAddTime, tvHouseType, tvBudget,
				tvProgress;
		ImageView ivCertificationMark;
		View root;

		public ViewHolder(View root) {
			tvNewOld = (TextView) root.findViewById(R.id.tv_new_old);
			tvCity = (TextView) root.findViewById(R.id.tv_city);
			tvArea = (TextView) root.findViewById(R.id.tv_area);
			tvAddTime = (TextView) root.findViewById(R.id.tv_addtime);
			tvHouseType = (TextView) root.findViewById(R.id.tv_house_type);
			tvBudget = (TextView) root.findViewById(R.id.tv_budget);
			tvProgress = (TextView) root.findViewById(R.id.tv_progress);
			ivCertificationMark = (ImageView) root
					.findViewById(R.id.iv_certification_mark);
			this.root = root;
		}
	}
}

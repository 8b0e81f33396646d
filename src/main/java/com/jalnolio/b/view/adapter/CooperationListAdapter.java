/*
 * Binds each Cooperation record in the adapter's list to a recycled row from item_cooperationlist,
 * showing renovation type, city, area, house type, budget, add time, progress and a certification
 * mark. Each bound row also gets a click handler on its phone icon that opens the system dialer
 * for that record's mobile number, falling back to toasts when there is no number or no dialer. A
 * ViewHolder cached in the row's tag carries the looked-up child views from one bind to the next.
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
import com.jalnolio.b.model2.Cooperation;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.CameraUtil;
import com.jalnolio.hive.util.ToastUtil;

public class CooperationListAdapter extends NiftyListAdapter<Cooperation> {

    public CooperationListAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated and its views looked up once; the holder is stored in the tag so
        // a recycled row skips findViewById on later binds.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_cooperationlist, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Declared final so the click listener below can capture the record for this position.
        final Cooperation mCooperation = getList().get(position);

        // isNew picks the new-home or old-home renovation label; area and budget get unit text
        // appended around the raw values.
        if (mCooperation.isNew) {
            holder.tvNewOld.setText("新房装修");
        } else {
            holder.tvNewOld.setText("老房装修");
        }
        holder.tvCity.setText(mCooperation.cityName);
        holder.tvArea.setText(mCooperation.area + "平米");
        holder.tvHouseType.setText(mCooperation.houseName);
        holder.tvBudget.setText("预算" + mCooperation.budget + "元");
        holder.tvAddTime.setText(mCooperation.time);
        // The text is progressName in both cases; only the color depends on progress, dark red for
        // exactly 1 and light green for any other value.
        if (mCooperation.progress == 1) {
            holder.tvProgress.setText(mCooperation.progressName);
            holder.tvProgress.setTextColor(getContext().getResources().getColor(R.color.dark_red));
        } else {
            holder.tvProgress.setText(mCooperation.progressName);
            holder.tvProgress.setTextColor(getContext().getResources().getColor(R.color.light_green));
        }
        // GONE rather than INVISIBLE, so an uncertified row gives up the mark's space in the
        // layout.
        if (mCooperation.auth) {
            holder.ivCertificationMark.setVisibility(View.VISIBLE);
        } else {
            holder.ivCertificationMark.setVisibility(View.GONE);
        }
        // A new listener is set on every bind so a recycled row always dials the record now shown,
        // not the one it was first built for.
        holder.ivMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = mCooperation.mobile;
                // An empty or null number never reaches the dialer; the user gets a long toast
                // instead.
                if (TextUtils.isEmpty(tel)) {
                    ToastUtil.showLongToast(App.getContext(), "电话号码暂不可用");
                } else {
                    try {
                        // The intent is only started when a handler for ACTION_DIAL is reported
                        // available; otherwise a "not supported" toast is shown.
                        if (CameraUtil.isIntentAvailable(App.getContext(), Intent.ACTION_DIAL)) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (TextUtils.isEmpty(tel) ? "400-000-0000" : tel)));
                            // The activity is started from the application context, not an
                            // Activity, so Android requires FLAG_ACTIVITY_NEW_TASK here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("tel:" + (TextUtils.isEmpty(tel) ? "400-000-0000" : tel)));
                            App.getContext().startActivity(intent);
                        } else {
                            ToastUtil.showLongToast(App.getContext(), "此设备不支持");
                        }
                    } catch (Exception e) {
                        // If the first attempt threw, a second attempt starts an intent carrying
                        // only the tel: data and the flag; any exception from this attempt is
                        // ignored.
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
            }
        });

        return convertView;
    }

    /**
     * Holds the row's child views; root keeps the inflated row itself.
     */
    class ViewHolder {
        View root;
        TextView tvNewOld;
        TextView tvCity;
        TextView tvArea;
        TextView tvAddTime;
        TextView tvHouseType;
        TextView tvBudget;
        TextView tvProgress;

        ImageView ivMobile;
        ImageView ivCertificationMark;

        public ViewHolder(View root) {
            tvNewOld = (TextView) root.findViewById(R.id.tv_new_old);
            tvCity = (TextView) root.findViewById(R.id.tv_city);
            tvArea = (TextView) root.findViewById(R.id.tv_area);
            tvAddTime = (TextView) root.findViewById(R.id.tv_addtime);
            tvHouseType = (TextView) root.findViewById(R.id.tv_house_type);
            tvBudget = (TextView) root.findViewById(R.id.tv_budget);
            tvProgress = (TextView) root.findViewById(R.id.tv_progress);

            ivMobile = (ImageView) root.findViewById(R.id.iv_mobile);
            ivCertificationMark = (ImageView) root.findViewById(R.id.iv_certification_mark);

            this.root = root;
        }

    }
}

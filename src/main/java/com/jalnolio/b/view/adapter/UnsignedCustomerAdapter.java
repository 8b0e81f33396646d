/*
 * Binds each unsigned-customer Project to a list row showing name, measurement status, address and
 * service date, and wires its call, chat and quote buttons. The quote button either opens
 * QuotationManageActivity for projects with nothing sent or fetches the quotation preview through
 * requestDetail. requestDetail shows the shared progress bar until QuoteManager answers, then
 * opens QuotePreviewActivity.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.Project;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.b.quote.view.QuotationManageActivity;
import com.jalnolio.b.quote.view.QuotePreviewActivity;
import com.jalnolio.b.view.activity.ChatActivity;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.AutoTypesettingTextView;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.CameraUtil;
import com.jalnolio.hive.util.ToastUtil;

public class UnsignedCustomerAdapter extends NiftyListAdapter<Project> {
	/**
	 * One progress dialog for all preview requests from this adapter; requestDetail shows it and
	 * both callbacks dismiss it.
	 */
	NiftyProgressBar progressBar;
	public UnsignedCustomerAdapter(Activity context) {
		super(context);
		this.progressBar = NiftyProgressBar.newInstance(context).withMessage(
				"努力加载中...");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(
					R.layout.item_unsigned_customer, null);
			holder.customerName = (TextView) convertView
					.findViewById(R.id.tv_customer_name);
			holder.status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.houseAddress = (AutoTypesettingTextView) convertView
					.findViewById(R.id.tv_house_address);
			holder.callCustomerLLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_call_customer);
			holder.sendMsgLLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_send_msg);
			holder.serviceDate = (TextView) convertView
					.findViewById(R.id.tv_service_date);
			holder.viewQuoteLLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_quote);
			holder.llMain=(LinearLayout) convertView.findViewById(R.id.llMain);
			holder.llUnUploadBubble=(LinearLayout) convertView.findViewById(R.id.llUnUploadBubble);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Project project = getList().get(position);
		holder.customerName.setText(project.clientName);
		// UNMEASURED hides both the quote button and the not-uploaded bubble. MEASURED shows the
		// quote button, and shows the bubble only while hasSent is 0. Other steps set neither, so
		// a recycled row keeps its previous status and visibilities.
		if (project.step == Project.Step.UNMEASURED) {
			holder.status
					.setText(getContext().getString(R.string.project_status_unmeasured));
			holder.status.setTextColor(getContext().getResources().getColor(
					R.color.dark_red));
			holder.llUnUploadBubble
			.setVisibility(View.INVISIBLE);
			holder.viewQuoteLLayout.setVisibility(View.INVISIBLE);
		} else if (project.step == Project.Step.MEASURED) {
			holder.status
					.setText(getContext().getString(R.string.project_status_measured));
			holder.status.setTextColor(getContext().getResources().getColor(
					R.color.light_gray));
			holder.viewQuoteLLayout.setVisibility(View.VISIBLE);
			if(project.hasSent==0){
				holder.llUnUploadBubble.setVisibility(View.VISIBLE);
			}else{
				holder.llUnUploadBubble.setVisibility(View.INVISIBLE);
			}
		}

		holder.houseAddress.setText(project.address);
		// measureAt fills the argument of the service_date format string.
		holder.serviceDate.setText(getContext().getString(R.string.service_date,project.measureAt));

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				// Dialing is attempted only when something handles ACTION_DIAL; otherwise a
				// not-supported toast appears. FLAG_ACTIVITY_NEW_TASK lets the start work even
				// when getContext() is not an Activity.
				case R.id.ll_call_customer:
					if (CameraUtil.isIntentAvailable(getContext(),
							Intent.ACTION_DIAL)) {
						Intent callWorkerIntent = new Intent(
								Intent.ACTION_DIAL, Uri.parse("tel:"
										+ project.clientTel));
						callWorkerIntent
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(callWorkerIntent);
					} else {
						ToastUtil.showLongToast(
								getContext(),
								getContext().getString(
										R.string.device_not_support_prompt));
					}
					break;
				case R.id.ll_send_msg:
					ChatActivity.showActivity(getContext(), project.clientID,
							project.clientAvatar, project.clientName,
							project.clientTel);
					break;
				case R.id.ll_quote:
					// Dropped when AndroidUtil.checkClick returns true for ll_quote and the 700
					// value. Otherwise a project with nothing sent, or with quotationID "0", goes
					// to quotation management. Only a project with a sent flag and a real id
					// fetches a preview.
					if(AndroidUtil.checkClick(R.id.ll_quote, 700)){
						return;
					}else{
						//hasSent==0 == 为"没上传"。
						if(project.hasSent==0||"0".equals(project.quotationID)){
							QuotationManageActivity.start(getContext(),project);
						}else{
							requestDetail(project.quotationID,project.measureID,project);
						}
					}
					break;
				}

			}
		};
		// Listeners are replaced on every bind, so a click always acts on the row's current
		// project.
		holder.sendMsgLLayout.setOnClickListener(listener);
		holder.callCustomerLLayout.setOnClickListener(listener);
		holder.viewQuoteLLayout.setOnClickListener(listener);
		return convertView;
	}

	/**
	 * Shows the bar, fetches the preview detail from QuoteManager and dismisses the bar on either
	 * outcome. It then toasts the error message or opens QuotePreviewActivity in view state,
	 * passing the measure id as orderID and the project's client name.
	 */
	private void requestDetail(String quotationID,final String orderID,final Project project) {
		progressBar.show();
		QuoteManager.getInstance().getQuotationPreviewDetail(
				quotationID, new SimpleListener<QuotationDetail>() {
					@Override
					public void onError(String message) {
						progressBar.dismiss();
						ToastUtil.showLongToast(getContext(),
								message);
					}
					@Override
					public void onFinish(QuotationDetail quotationDetail) {
						progressBar.dismiss();
						QuotePreviewActivity.start(getContext(), quotationDetail, orderID, QuotePreviewActivity.STATE_VIEW,project.clientName);
					}
				});
	}

	/**
	 * Child views found once per inflated row and kept as the row's tag, so recycled rows skip the
	 * lookups.
	 */
	class ViewHolder {

		TextView customerName;

		TextView status;

		AutoTypesettingTextView houseAddress;

		LinearLayout callCustomerLLayout;

		LinearLayout sendMsgLLayout;
		
		LinearLayout llMain;
		
		LinearLayout llUnUploadBubble;

		TextView serviceDate;

		LinearLayout viewQuoteLLayout;
	}

}

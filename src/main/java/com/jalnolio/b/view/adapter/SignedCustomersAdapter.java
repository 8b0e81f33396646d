/*
 * Binds each signed-customer Project to a list row with status text, address, a construction
 * prompt and two panels of buttons that slide to swap places. The buttons lead to dialing, chat,
 * contract, construction-status and quotation screens. The adapter-level secondGroup set records
 * which positions show the second panel. getView uses it to restore a recycled row to the right
 * panel, and the slide handlers in the click listener keep it up to date. Quotation previews go
 * through requestDetail, which shows the shared progress bar, fetches the detail through
 * QuoteManager and opens QuotePreviewActivity when it arrives.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.model2.Project;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.b.quote.view.QuotePreviewActivity;
import com.jalnolio.b.view.activity.ChatActivity;
import com.jalnolio.b.view.activity.ProjectStatusActivity;
import com.jalnolio.b.view.activity.ViewContractActivity;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.AutoTypesettingTextView;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.CameraUtil;
import com.jalnolio.hive.util.TimeUtil;
import com.jalnolio.hive.util.ToastUtil;

import java.util.HashSet;
import java.util.Set;

public class SignedCustomersAdapter extends NiftyListAdapter<Project> {

	/**
	 * Positions whose row currently shows the second panel. getView reads it on every bind, and
	 * the go-left and go-right clicks add and remove entries, so the panel choice survives view
	 * recycling. It is keyed by position, not by project, so reordering the list keeps the panel
	 * with the position.
	 */
	private Set<Integer> secondGroup = new HashSet<Integer>();
	private DisplayMetrics outMetrics = new DisplayMetrics();
	/**
	 * Screen width in pixels, used as the off-screen x offset for the panels: a panel parked at
	 * -mScreenWidth or +mScreenWidth lies fully outside a row as wide as the screen.
	 */
	private final int mScreenWidth;
	/**
	 * One progress dialog shared by every quotation request from this adapter; requestDetail shows
	 * it and both of its callbacks dismiss it.
	 */
	private NiftyProgressBar progressBar;

	public SignedCustomersAdapter(Activity context) {
		super(context);
		// Fills outMetrics from the default display before the final mScreenWidth is read from it.
		context.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mScreenWidth = outMetrics.widthPixels;
		this.progressBar = NiftyProgressBar.newInstance(context).withMessage(
				"努力加载中...");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(
					R.layout.item_signed_customer, null);
			holder.customerName = (TextView) convertView
					.findViewById(R.id.tv_customer_name);
			holder.status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.houseAddress = (AutoTypesettingTextView) convertView
					.findViewById(R.id.tv_house_address);
			holder.callCustomerLLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_call_customer);
			holder.sendMsgLLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_send_msg);
			holder.viewContractLLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_view_contract);
			holder.callPartnerTv = (TextView) convertView
					.findViewById(R.id.tv_call_partner);
			holder.callPartnerLLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_call_partner);
			holder.goLeft = (LinearLayout) convertView
					.findViewById(R.id.ll_go_left);
			holder.goRight = (LinearLayout) convertView
					.findViewById(R.id.ll_go_right);
			holder.constructionPrompt = (TextView) convertView
					.findViewById(R.id.tv_construction_prompt);
			holder.firstGroup = (LinearLayout) convertView
					.findViewById(R.id.ll_first_group);
			holder.secondGroup = (LinearLayout) convertView
					.findViewById(R.id.ll_second_group);
			holder.viewConstrutionLLayout=(LinearLayout) convertView
					.findViewById(R.id.ll_view_construction);
			holder.promptLLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_prompt);
			holder.viewQuoteLLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_quote);
			holder.tvQuote = (TextView) convertView
					.findViewById(R.id.tv_quote);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Project project = getList().get(position);
		holder.customerName.setText(project.clientName);
		// Only DOING and FINISH set the status; a project in any other step keeps whatever text
		// and color the recycled row last had.
		if (project.step == Project.Step.DOING) {
			holder.status
					.setText(getContext().getString(R.string.project_status_doing));
			holder.status.setTextColor(getContext().getResources().getColor(
					R.color.light_green));
		} else if (project.step == Project.Step.FINISH) {
			holder.status
					.setText(getContext().getString(R.string.project_status_finish));
			holder.status.setTextColor(getContext().getResources().getColor(
					R.color.light_gray));
		}
		// With no partner phone, the call-partner button becomes a quote button and the separate
		// quote button is hidden. INVISIBLE keeps its space, so the other buttons do not shift.
		// The ll_call_partner click case tests the same condition, so both must change together.
		if(TextUtils.isEmpty(project.partnerTel)){
			holder.viewQuoteLLayout.setVisibility(View.INVISIBLE);
			holder.callPartnerTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.my_customer_view_quote_selector, 0, 0, 0);
			holder.callPartnerTv.setText(getContext().getString(R.string.btn_quote_text));
		}else{
			holder.callPartnerTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.my_customer_call_selector, 0, 0, 0);
			holder.viewQuoteLLayout.setVisibility(View.VISIBLE);
			// The label depends on the signed-in account's role: a Manager account sees the
			// call-foreman text, and any other face sees the call-manager text.
			if(AccountManager.getInstance().getAccount().face==Account.Face.Manager){
				holder.callPartnerTv.setText(getContext().getString(R.string.btn_call_foreman_text));
			}else{
				holder.callPartnerTv.setText(getContext().getString(R.string.btn_call_manager_text));
				
			}
		}
		
		holder.houseAddress.setText(project.address);
		// Places the saved panel at once with zero-duration animators. The visible panel ends at
		// 16dp from the left, which is 32px at density 2, and the other panel is only hidden.
		if (secondGroup.contains(position)) {
			holder.firstGroup.setVisibility(View.GONE);
			holder.secondGroup.setVisibility(View.VISIBLE);
			holder.goRight.setVisibility(View.VISIBLE);
			ObjectAnimator.ofFloat(
					holder.secondGroup,
					"x",
					new float[] {
							mScreenWidth,
							16
									* getContext().getResources()
											.getDisplayMetrics().density })
					.setDuration(0).start();
			holder.promptLLayout
					.setBackgroundResource(R.drawable.construction_prompt_no_arrow_bg);

		} else {
			holder.secondGroup.setVisibility(View.GONE);
			holder.firstGroup.setVisibility(View.VISIBLE);
			holder.goLeft.setVisibility(View.VISIBLE);
			ObjectAnimator.ofFloat(
					holder.firstGroup,
					"x",
					new float[] {
							-mScreenWidth,
							16
									* getContext().getResources()
											.getDisplayMetrics().density })
					.setDuration(0).start();
			holder.promptLLayout
					.setBackgroundResource(R.drawable.construction_prompt_bg);
		}

		// Difference between today and the last publish time, both passed through
		// TimeUtil.day2Millis. lastPublishOn is in seconds, hence the factor of 1000, while
		// expireOn is compared against the current time in seconds.
		final long durationStamp = TimeUtil.day2Millis(System.currentTimeMillis())
				- TimeUtil.day2Millis(project.lastPublishOn * 1000L);
		// Three cases. A project never published and past expireOn shows the not-yet-viewed
		// prompt. A project past expireOn with a positive day count shows that count. Anything
		// else, including any project not yet expired, hides the prompt.
		if (project.lastPublishOn == 0
				&& System.currentTimeMillis() / 1000 > project.expireOn) {
			holder.promptLLayout.setVisibility(View.VISIBLE);
			holder.constructionPrompt.setText(getContext().getString(
					R.string.has_not_been_view_construction));
		} else if (System.currentTimeMillis() / 1000 > project.expireOn
				&& millis2Day(durationStamp) > 0) {
			holder.promptLLayout.setVisibility(View.VISIBLE);
			holder.constructionPrompt.setText(getContext().getString(
					R.string.expire_on_days_to_view_construction,
					millis2Day(durationStamp)));
		} else {
			holder.promptLLayout.setVisibility(View.GONE);
		}
		// One listener serves all eight buttons and dispatches on the clicked view's id.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.ll_view_construction:
					// When AndroidUtil.checkClick returns true for this id and the 700 value, the
					// click is dropped. Otherwise the status screen opens with the client name and
					// address joined by two spaces.
					if(AndroidUtil.checkClick(R.id.ll_view_construction, 700)){
						return;
					}else{
						ProjectStatusActivity.showActivity(getContext(),project.remoteID,
								project.clientName+"  "+project.address);
					}
					break;
				case R.id.ll_call_customer:
					// Dialing is attempted only when something handles ACTION_DIAL; otherwise a
					// not-supported toast is shown. FLAG_ACTIVITY_NEW_TASK lets the start work
					// even when getContext() is not an Activity.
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
				case R.id.ll_view_contract:
					if(AndroidUtil.checkClick(R.id.ll_view_construction, 700)){
						return;
					}else{
						ViewContractActivity.showActivity(getContext(),project.remoteID);
					}
					break;
				case R.id.ll_call_partner:
					// Mirrors the bind-time setup: without a partner phone this button acts as the
					// quote button. A quotationID of "0" means no quotation has been uploaded, so
					// a toast replaces the request.
					if (TextUtils.isEmpty(project.partnerTel)) {
						if("0".equals(project.quotationID)){
							ToastUtil.showLongToast(App.getContext(), "您未上传报价单");
						}else{
							requestDetail(project.quotationID,project.measureID,project);
						}
					} else if (CameraUtil.isIntentAvailable(getContext(),
							Intent.ACTION_DIAL)) {
						Intent callWorkerIntent = new Intent(
								Intent.ACTION_DIAL, Uri.parse("tel:"
										+ project.partnerTel));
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
				case R.id.ll_go_left:
					// The position is recorded first, so a rebind during the animation already
					// shows the second panel.
					secondGroup.add(position);
					// The first panel's left margin becomes the second panel's resting x, so the
					// incoming panel ends at the same inset.
					final ViewGroup.MarginLayoutParams firstGroupParams = (ViewGroup.MarginLayoutParams) holder.firstGroup
							.getLayoutParams();
					holder.goLeft.setVisibility(View.GONE);
					holder.goRight.setVisibility(View.VISIBLE);
					// Repeats the bind-time button setup for partner phone and role, keeping the
					// row the same as getView would draw it.
					if(TextUtils.isEmpty(project.partnerTel)){
						holder.viewQuoteLLayout.setVisibility(View.INVISIBLE);
						holder.callPartnerTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.my_customer_view_quote_selector, 0, 0, 0);
						holder.callPartnerTv.setText(getContext().getString(R.string.btn_quote_text));
					}else{
						holder.callPartnerTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.my_customer_call_selector, 0, 0, 0);
						holder.viewQuoteLLayout.setVisibility(View.VISIBLE);
						if(AccountManager.getInstance().getAccount().face==Account.Face.Manager){
							holder.callPartnerTv.setText(getContext().getString(R.string.btn_call_foreman_text));
						}else{
							holder.callPartnerTv.setText(getContext().getString(R.string.btn_call_manager_text));
							
						}
					}
					holder.promptLLayout
							.setBackgroundResource(R.drawable.construction_prompt_no_arrow_bg);
					holder.secondGroup.setVisibility(View.VISIBLE);
					// Both 600 ms animators run together: the first panel slides from x 0 to
					// -mScreenWidth while the second enters from +mScreenWidth to the margin. On a
					// 1080px screen with a 32px margin, the second panel moves 1048px. The first
					// panel is hidden only when its slide ends, so it stays visible while moving
					// out.
					ObjectAnimator goLeftObjectAnimator = ObjectAnimator
							.ofFloat(
									holder.firstGroup,
									"x",
									new float[] { 0,
											-mScreenWidth }).setDuration(600);
					goLeftObjectAnimator.setRepeatMode(-1);
					ObjectAnimator slideInAnimator = ObjectAnimator
							.ofFloat(
									holder.secondGroup,
									"x",
									new float[] { mScreenWidth,
											firstGroupParams.leftMargin })
							.setDuration(600);
					slideInAnimator.setRepeatMode(-1);
					goLeftObjectAnimator
							.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									holder.firstGroup.setVisibility(View.GONE);

								}
							});
					goLeftObjectAnimator.start();
					slideInAnimator.start();
					break;
				case R.id.ll_go_right:
					// Removes the position so later binds show the first panel again; position
					// autoboxes to the same Integer key that go-left stored.
					secondGroup.remove(position);
					holder.goRight.setVisibility(View.GONE);
					holder.goLeft.setVisibility(View.VISIBLE);
					holder.promptLLayout
							.setBackgroundResource(R.drawable.construction_prompt_bg);
					// Reverse of go-left: the second panel slides from 0 to +mScreenWidth while
					// the first returns from -mScreenWidth to the second panel's left margin, both
					// over 600 ms.
					final ViewGroup.MarginLayoutParams secondGroupParams = (ViewGroup.MarginLayoutParams) holder.secondGroup
							.getLayoutParams();
					holder.firstGroup.setVisibility(View.VISIBLE);
					ObjectAnimator goRightObjectAnimator = ObjectAnimator
							.ofFloat(
									holder.secondGroup,
									"x",
									new float[] { 0,
											mScreenWidth }).setDuration(600);
					ObjectAnimator slideOutAnimator = ObjectAnimator
							.ofFloat(
									holder.firstGroup,
									"x",
									new float[] { -mScreenWidth, secondGroupParams.leftMargin })
							.setDuration(600);
					goRightObjectAnimator
							.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									// The second panel is hidden only after it has left the
									// screen. The prompt background is then set again when the
									// project was never published or when durationStamp, as
									// captured at bind time, exceeds expireOn in milliseconds.
									holder.secondGroup
											.setVisibility(View.GONE);
									if (project.lastPublishOn == 0
											|| durationStamp > project.expireOn * 1000L) {
										holder.promptLLayout
												.setBackgroundResource(R.drawable.construction_prompt_bg);
									}
								}
							});
					goRightObjectAnimator.start();
					slideOutAnimator.start();
					break;
				case R.id.ll_quote:
					// Dropped when the click check returns true. Otherwise a quotationID of "0"
					// gives the no-quotation toast, and any other id starts a preview request.
					if(AndroidUtil.checkClick(R.id.ll_view_construction, 700)){
						return;
					}else{
						if("0".equals(project.quotationID)){
							ToastUtil.showLongToast(App.getContext(), "您未上传报价单");
						}else{
							requestDetail(project.quotationID,project.measureID,project);
						}
					}
					break;
				}
			}
		};
		// Listeners are replaced on every bind, so a recycled row never acts on a previous row's
		// project.
		holder.goLeft.setOnClickListener(listener);
		holder.goRight.setOnClickListener(listener);
		holder.viewConstrutionLLayout.setOnClickListener(listener);
		holder.callCustomerLLayout.setOnClickListener(listener);
		holder.sendMsgLLayout.setOnClickListener(listener);
		holder.viewContractLLayout.setOnClickListener(listener);
		holder.callPartnerLLayout.setOnClickListener(listener);
		holder.viewQuoteLLayout.setOnClickListener(listener);

		return convertView;
	}
	/**
	 * Shows the progress bar, then asks QuoteManager for the quotation's preview detail. Error and
	 * success both dismiss the bar, then either toast the message or open QuotePreviewActivity in
	 * view state. The measure id arrives as orderID and is passed through unchanged, and the
	 * client name comes from the captured project.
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
	 * Converts milliseconds to whole days, rounding up: 129,600,000 ms (36 hours) is 1.5 days and
	 * gives 2, and 0 gives 0. Negative values round toward zero, so anything above minus one day
	 * also gives 0.
	 */
	private int millis2Day(long durationStamp) {
		return (int) Math.ceil((double) durationStamp / 1000 / 60 / 60 / 24);
	}

	/**
	 * Child views found once per inflated row; getView stores it as the row's tag so recycled rows
	 * skip the lookups.
	 */
	class ViewHolder {

		TextView customerName;

		TextView status;

		AutoTypesettingTextView houseAddress;

		LinearLayout callCustomerLLayout;

		LinearLayout sendMsgLLayout;

		LinearLayout viewContractLLayout;

		TextView callPartnerTv;

		LinearLayout callPartnerLLayout;

		LinearLayout goLeft;

		LinearLayout goRight;

		TextView constructionPrompt;

		LinearLayout firstGroup;

		LinearLayout secondGroup;
		
		LinearLayout viewConstrutionLLayout;
		
		LinearLayout promptLLayout;
		
		LinearLayout viewQuoteLLayout;
		
		TextView tvQuote;
	}

}

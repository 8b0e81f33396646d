/*
 * Lets the signed-in user create or edit either a recruitment post (flag 0) or a job-seeking post
 * (flag 1) through one form of three pick-only fields and a phone field. start() packs the extras,
 * and initData() reads them and pre-fills the form when an existing item was passed. The touch
 * listeners fill work type and pay from popup lists, while the city comes back through
 * onActivityResult. commit() checks the fields in a fixed order, turns the chosen texts into
 * numeric codes, sends them to UniverseManager and finishes on success. The isEdittextError flag
 * links commit()'s error backgrounds to their reset on the next tap.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.model.City;
import com.jalnolio.b.model2.Job;
import com.jalnolio.b.model2.Recruit;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnClickListener so onClick() can handle back, release and phone-field taps by view
 * id.
 */
public class ReleaseRecruitJobActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView ivBack;
	private TextView tvTitle, tvRelease;

	private EditText etPhone, etSelect1, etSelect2, etSelect3;
	private Recruit recruit;
	private Job job;
	private PopupWindow pwSelectList;

	/**
	 * 0 selects the recruit form and 1 the job form; -1 means the extra was missing.
	 */
	private int flag;
	/**
	 * Id of the item being edited; it stays null when no existing item was passed, and it is
	 * handed as is to the publish call.
	 */
	private String id;
	/**
	 * Set by commit() when a select field fails its check; the next tap on any select field sees
	 * it and restores all three normal backgrounds.
	 */
	private boolean isEdittextError = false;

	/**
	 * commit() maps these exact texts to the codes 1 to 4 in this order, so an edit here must be
	 * matched there.
	 */
	private String[] strWorkTypes = new String[] { "水电工", "木工", "瓦工", "油工" };
	// 1.面议 2.100~200 3.200~300 4.300~400 5.400以上
	private String[] strPay = new String[] { "面议", "100~200/天", "200~300/天",
			"300~400/天", "400以上/天" };

	/**
	 * Filled by commit() just before publishing: two codes and the trimmed phone number.
	 */
	private String workType, pay, mobile;
	/**
	 * Selected city; commit() passes only when it is non-null and both its code and name are
	 * non-empty.
	 */
	private City city;
	private View line;


	/**
	 * Only the extra matching flag is read, so the other one may be null; passing null for the
	 * matching one opens an empty form for a new post.
	 */
	public static void start(Activity context, Recruit recruit, Job job,
			int flag) {
		Intent starter = new Intent(context, ReleaseRecruitJobActivity.class);
		starter.putExtra("recruit", recruit);
		starter.putExtra("job", job);
		starter.putExtra("flag", flag);
		context.startActivity(starter);
	}

	/**
	 * Guards onResume so login opens only once: the first resume without an account launches
	 * login, and if the user comes back still logged out the activity closes.
	 */
	private boolean isEnter = false;
	@Override
	protected void onResume() {
		super.onResume();
		Account account = AccountManager.getInstance().getAccount();
		if (account == null && !isEnter) {
			LoginActivity.showActivity(this, -1);
			isEnter = true;
		} else if (account == null) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_recruit_job);
		// initWidget() must run before initData(), which writes into the views it looks up.
		initWidget();

		initData();
		initListener();

	}

	@Override
	public void initWidget() {

		tvTitle = (TextView) findViewById(R.id.tv_Title);
		ivBack = (ImageView) findViewById(R.id.iv_back);

		etSelect1 = (EditText) findViewById(R.id.et_select1);
		etSelect2 = (EditText) findViewById(R.id.et_select2);
		etSelect3 = (EditText) findViewById(R.id.et_select3);

		etPhone = (EditText) findViewById(R.id.et_phone);
		tvRelease = (TextView) findViewById(R.id.tv_release);
		line = findViewById(R.id.line);
		line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		ScrollView s = (ScrollView) findViewById(R.id.scrollView);
		// Keeps the focused field visible by scrolling this ScrollView whenever the layout
		// changes.
		controlKeyboardLayout(s, this);
	}

	@Override
	public void initData() {
		flag = getIntent().getIntExtra("flag", -1);
		if (-1 == flag)
			this.finish();
		if (flag == 0) {

			recruit = (Recruit) getIntent().getSerializableExtra("recruit");

			if (recruit == null) {
				tvTitle.setText("发布招工信息");
			} else {
				tvTitle.setText("编辑招工信息");
				etSelect1.setText(recruit.workType);
				etSelect2.setText(recruit.pay);
				etSelect3.setText(recruit.cityName);
				etPhone.setText(recruit.mobile);

				id = recruit.id;

				// Rebuilds the city from the stored code and name so an edit can be committed
				// without choosing a city again.
				city = new City(recruit.cityCode, recruit.cityName);

			}
		}
		if (1 == flag) {
			job = (Job) getIntent().getSerializableExtra("job");
			if (job == null) {
				tvTitle.setText("发布求职信息");
			} else {
				tvTitle.setText("编辑求职信息");

				etSelect1.setText(job.workType);
				etSelect2.setText(job.pay);
				etSelect3.setText(job.cityName);
				etPhone.setText(job.mobile);

				id = job.id;

				city = new City(job.cityCode, job.cityName);
			}
		}
	}

	@Override
	public void initListener() {
		ivBack.setOnClickListener(this);
		tvRelease.setOnClickListener(this);
		etPhone.setOnClickListener(this);

		// Returning false lets the EditText still handle the touch itself; the list opens on
		// ACTION_UP only, so one tap opens it once.
		etSelect1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					isEdittextError(isEdittextError);
					showList(strWorkTypes, etSelect1);
				}

				return false;
			}
		});
		etSelect2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					isEdittextError(isEdittextError);
					showList(strPay, etSelect2);
				}
				return false;
			}
		});
		// City is not picked from a popup: ChangeCityActivity is started and its result arrives in
		// onActivityResult.
		etSelect3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					isEdittextError(isEdittextError);
					ChangeCityActivity.start(ReleaseRecruitJobActivity.this,
							false);
				}

				return false;
			}
		});
		// Any focus change puts back the normal phone background, clearing an error shape commit()
		// may have set.
		etPhone.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				int leftPadding = etPhone.getPaddingLeft();
				etPhone.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_shape);
				// A new background can replace the view's padding, so the left padding read before
				// is put back, with the other sides set to 0.
				etPhone.setPadding(leftPadding, 0, 0, 0);
			}
		});
		// Returning false keeps the default handling of the action after the keyboard is hidden.
		etPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					AndroidUtil.hideSoftInput(ReleaseRecruitJobActivity.this);
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			AndroidUtil.hideSoftInput(this);
			finish();
			break;
		case R.id.tv_release:
			commit();
			break;
		case R.id.et_phone:
            int leftPadding = etPhone.getPaddingLeft();
            etPhone.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_shape);
			etPhone.setPadding(leftPadding, 0, 0, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks work type, pay, city and phone in that order and stops at the first failure with an
	 * error background and a toast; only when all pass does it publish through the call matching
	 * flag.
	 */
	private void commit() {

		// 工种
		if (etSelect1.getText().toString().isEmpty()) {
			isEdittextError = true;
			int leftPadding = etSelect1.getPaddingLeft();
			etSelect1.setBackgroundResource(R.drawable.release_input_down_error);
			etSelect1.setPadding(leftPadding, 0, 0, 0);
			ToastUtil.showLongToast(this, "请选择工种");
			return;
		} else {

			// Maps the picked text to its code, e.g. the third entry of strWorkTypes gives "3".
			switch (etSelect1.getText().toString()) {
			case "水电工":
				workType = "1";
				break;
			case "木工":
				workType = "2";
				break;
			case "瓦工":
				workType = "3";
				break;
			case "油工":
				workType = "4";
				break;
			}

		}
		// 工资水平
		if (etSelect2.getText().toString().isEmpty()) {
			isEdittextError = true;
			int leftPadding = etSelect2.getPaddingLeft();
			etSelect2.setBackgroundResource(R.drawable.release_input_down_error);
			etSelect2.setPadding(leftPadding, 0, 0, 0);
			ToastUtil.showLongToast(this, "请选择工资水平");
			return;
		} else {
			int i = -1;
			// Pay is converted in two steps, text to index and then index to code: "200~300/天"
			// gives i = 2 and then pay = "3".
			switch (etSelect2.getText().toString()) {
			case "面议":
				i = 0;
				break;
			case "100~200/天":
				i = 1;
				break;
			case "200~300/天":
				i = 2;
				break;
			case "300~400/天":
				i = 3;
				break;
			case "400以上/天":
				i = 4;
				break;
			}
			switch (i) {
			case 0:
				pay = "1";
				break;
			case 1:
				pay = "2";
				break;
			case 2:
				pay = "3";
				break;
			case 3:
				pay = "4";
				break;
			case 4:
				pay = "5";
				break;
			}
		}
		// 工作城市
		if (etSelect3.getText().toString().isEmpty() || city == null
				|| city.cityCode.isEmpty() || city.cityName.isEmpty()) {
			// Reached when no city text is shown, or the city object is missing or has an empty
			// code or name.
			isEdittextError = true;
			int leftPadding = etSelect3.getPaddingLeft();
			etSelect3.setBackgroundResource(R.drawable.release_input_down_error);
			etSelect3.setPadding(leftPadding, 0, 0, 0);
			ToastUtil.showLongToast(this, "请选择工作城市");
			return;
		}
		// 手机号码
		String regEx = "^1[34578][0-9]{9}$";
		// The pattern takes 11 digits starting with 1 and then 3, 4, 5, 7 or 8: 13812345678
		// matches, while 12812345678 and any 10-digit number do not.
		mobile = etPhone.getText().toString().trim();
		if (TextUtils.isEmpty(mobile)) {
            // The phone error shape is cleared by the phone field's focus and click listeners, not
            // by isEdittextError().
            int leftPadding = etPhone.getPaddingLeft();
            etPhone.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_error_shape);
			etPhone.setPadding(leftPadding, 0, 0, 0);
			ToastUtil.showLongToast(this, "请输入手机号码");
			return;
		}
		Pattern p1 = Pattern.compile(regEx);
		Matcher m = p1.matcher(mobile);
		if (!m.matches()) {
            int leftPadding = etPhone.getPaddingLeft();
            etPhone.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_error_shape);
			etPhone.setPadding(leftPadding, 0, 0, 0);
			ToastUtil.showLongToast(this, "请输入正确的手机号码");
			return;
		}

		// Both branches show the same success toast, hide the keyboard and finish; on error only a
		// non-empty message is shown and the form stays open for another try.
		if (flag == 0)
			UniverseManager.getInstance().publishRecruit(workType, pay,
					city.cityCode, mobile, id, new SimpleListener<Object>() {

						@Override
						public void onFinish(Object result) {
							ToastUtil.showLongToast(ReleaseRecruitJobActivity.this, "发布成功");
							AndroidUtil
									.hideSoftInput(ReleaseRecruitJobActivity.this);
							ReleaseRecruitJobActivity.this.finish();
						}

						@Override
						public void onError(String msg) {
							if (!TextUtils.isEmpty(msg)) {
								ToastUtil.showLongToast(
										ReleaseRecruitJobActivity.this, msg);
							}
						}
					});
		if (1 == flag)
			UniverseManager.getInstance().publishJob(workType, pay,
					city.cityCode, mobile, id, new SimpleListener<Object>() {

						@Override
						public void onFinish(Object result) {
							ToastUtil.showLongToast(
									ReleaseRecruitJobActivity.this, "发布成功");
							AndroidUtil.hideSoftInput(ReleaseRecruitJobActivity.this);
							ReleaseRecruitJobActivity.this.finish();
						}

						@Override
						public void onError(String msg) {
							if (!TextUtils.isEmpty(msg)) {
								ToastUtil.showLongToast(
										ReleaseRecruitJobActivity.this, msg);
							}
						}
					});
	}

	// 显示 popupwindow
	private void showList(final String[] arr, final TextView textView) {
		// A null or empty array opens nothing.
		if (arr == null || arr.length == 0) {
			return;
		}
		// A new list view and adapter are built on each call, while the popup itself is shared
		// through showPopupWindow().
		View view = getLayoutInflater().inflate(
				R.layout.view_popupwindow_select_list, null);
		ListView listView = (ListView) view.findViewById(R.id.list);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				R.layout.item_popupwindow_operation, R.id.tvOperationItemName,
				arr);

		listView.setAdapter(arrayAdapter);
		showPopupWindow(view);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				// Writes the chosen text into the field that opened the list; the dismiss then
				// restores full window alpha through the dismiss listener.
				textView.setText(arr[position]);
				pwSelectList.dismiss();
			}
		});
	}

	/**
	 * Creates the popup on first use, focusable and closing on outside touches; later calls
	 * dismiss the current one and swap in the new content. Either way it dims the window to 0.7
	 * and shows the popup at the bottom.
	 */
	private void showPopupWindow(View view) {
		if (pwSelectList != null) {
			pwSelectList.dismiss();
			pwSelectList.setContentView(view);
		} else {
			pwSelectList = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			pwSelectList.setOutsideTouchable(true);
			pwSelectList.setFocusable(true);
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			pwSelectList.setBackgroundDrawable(dw);
			pwSelectList.setAnimationStyle(R.style.AnimBottom);
			pwSelectList.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			pwSelectList.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		backgroundAlpha(0.7f);
		pwSelectList.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
		pwSelectList.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM,
				0, 0);
	}

	/**
	 * Changes the alpha of this activity's whole window; the popup uses 0.7 to dim it and 1 to
	 * undo that.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode must match the one ChangeCityActivity.start() uses; a null data Intent
		// leaves the current city unchanged.
		if (requestCode == ChangeCityActivity.REQUEST_CODE && data != null) {
			city = (City) data.getSerializableExtra("city");

			etSelect3.setText(city.cityName);
		}
	}

	/**
	 * Does nothing unless bool is true; then all three select fields get their normal background
	 * and etSelect1's left padding, and the flag is cleared so later taps skip this work.
	 */
	private void isEdittextError(boolean bool) {
		if (bool) {
			int leftPadding = etSelect1.getPaddingLeft();
			etSelect1.setBackgroundResource(R.drawable.release_edittext_selector);
			etSelect2.setBackgroundResource(R.drawable.release_edittext_selector);
			etSelect3.setBackgroundResource(R.drawable.release_edittext_selector);
			etSelect1.setPadding(leftPadding, 0, 0, 0);
			etSelect2.setPadding(leftPadding, 0, 0, 0);
			etSelect3.setPadding(leftPadding, 0, 0, 0);
			isEdittextError = false;
		}
	}

	/**
	 * On each global layout it compares the root view height with the bottom of the visible window
	 * frame. A gap over 100 px means the window is covered from below, and the ScrollView scrolls
	 * so the focused view's bottom meets the visible bottom; otherwise it scrolls back to the top.
	 */
	private void controlKeyboardLayout(final ScrollView root, final Activity context) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						Rect r = new Rect();
						root.getWindowVisibleDisplayFrame(r);
						if (root.getRootView().getHeight() - r.bottom > 100) {

							int location[] = new int[2];
							View currentFocus = context.getCurrentFocus();
							if (null != currentFocus) {
								currentFocus.getLocationInWindow(location);
								// For a visible bottom of 1100 and a focused view at y 1000 that
								// is 150 high, i is 50 and the view scrolls to 50; a view ending
								// above 1100 causes no scroll.
								int i = location[1] + currentFocus.getHeight() - r.bottom;
								if (r.bottom < (location[1] + currentFocus.getHeight())) {
									root.scrollTo(0, i);
								}
							}
						} else {
							root.scrollTo(0, 0);
						}
					}
				});

	}

}

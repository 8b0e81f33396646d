/*
 * Runs the form screen for publishing a new engineering cooperation listing or editing one passed
 * in through start(). onCreate binds the views, fills them from the passed Cooperation when there
 * is one, and wires the listeners. The city comes back from ChangeCityActivity through
 * onActivityResult, and house type and progress are picked from a bottom popup list. commit()
 * checks the fields in a fixed order, turns the picked labels into numeric codes and sends
 * everything to UniverseManager.publishCooperation. The listeners and commit() share the value
 * fields (city, isNew, area and the rest) and the isEdittextError flag, which controls when error
 * backgrounds are reset.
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
import com.jalnolio.b.model2.Cooperation;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One onClick handles the back button, the release button, the new/second-hand toggle and the
 * three typed fields, telling them apart by view id.
 */
public class ReleaseCooperationActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "ReleaseCooperationActivity";

    //控件和view定义
    private TextView tvTitle;     //标题
    private ImageView ivBack;     //回退按钮
    private TextView tvNew;       //新房
    private TextView tvOld;       //二手房
    private EditText etSelect1;   //选择地区
    private EditText etSelect2;   //房屋面积
    private EditText etSelect3;   //房屋户型
    private EditText etSelect4;   //项目预算
    private EditText etSelect5;   //装修进度
    private EditText etPhone;     //手机号
    private TextView tvRelease;   //发布按钮
    private View line;            //虚线

    /**
     * commit() maps each label to its position plus one, so 三居 at index 2 becomes code 3 and 其他 at
     * index 9 becomes 10.
     */
    private String[] strHouseType = {"一居","二居","三居","四居","开间","复式","跃层","别墅","loft","其他"};
    /**
     * commit() maps 未开工 to progress code 1 and 施工中 to 2.
     */
    private String[] strProgress = {"未开工","施工中"};
    /**
     * Created on first use in showPopupWindow and reused for both pick lists, with only its
     * content view swapped.
     */
    private PopupWindow pwSelectList;
    private Cooperation cooperation;
    /**
     * Stays null when publishing a new listing; in edit mode it holds the edited listing's id and
     * is passed to publishCooperation.
     */
    private String cooperationID = null;
    private boolean isNew = true;            //新房还是二手房
    /**
     * Parsed from etSelect2 in commit(); a submission is accepted only if it lies in 1..100000.
     */
    private int area;                        //房屋面积
    /**
     * Parsed from etSelect4 in commit(); a submission is accepted only if it lies in 0..100000000.
     */
    private int budget;                      //项目预算
    /**
     * Derived from etSelect3's text in commit(); if the text matches no label the previous value
     * is kept.
     */
    private int houseType;                   //户型
    private int progress;                    //装修进度
    private String mobile;                   //手机号
    /**
     * Null until a city is picked or loaded in edit mode; commit() refuses to submit while it is
     * null, even if etSelect1 shows text.
     */
    private City city;                       //城市编号和名称
    /**
     * True after commit() flags one of the pick-only fields (1, 3 or 5); the next touch on any of
     * them restores all three backgrounds and clears it.
     */
    private boolean isEdittextError = false;
    /**
     * Makes sure the login screen is launched at most once for this screen.
     */
    private boolean isEnter = false;

    /**
     * 页面开始方法
     * @param context
     * @param cooperation
     */
    public static void start(Activity context, Cooperation cooperation) {
        // The listing travels as a Serializable extra and is read back in initData(); passing null
        // opens the form in publish mode.
        Intent starter = new Intent(context, ReleaseCooperationActivity.class);
        starter.putExtra("cooperation",cooperation);
        context.startActivity(starter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no account, the first resume opens login and sets isEnter. If the user comes back
        // still logged out, the screen finishes. With an account, nothing happens.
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
        setContentView(R.layout.activity_release_cooperation);
        // initWidget must run first, because initData and initListener use the view fields it
        // assigns.
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void initWidget() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvNew = (TextView) findViewById(R.id.tv_new);
        tvOld = (TextView) findViewById(R.id.tv_old);
        etSelect1 = (EditText) findViewById(R.id.et_select1);
        etSelect2 = (EditText) findViewById(R.id.et_select2);
        etSelect3 = (EditText) findViewById(R.id.et_select3);
        etSelect4 = (EditText) findViewById(R.id.et_select4);
        etSelect5 = (EditText) findViewById(R.id.et_select5);
        etPhone = (EditText) findViewById(R.id.et_phone);
        tvRelease = (TextView) findViewById(R.id.tv_release);
        line = findViewById(R.id.line);
        line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Keeps the focused field visible above the soft keyboard inside the scroll view.
        controlKeyboardLayout((ScrollView) findViewById(R.id.scrollView),this);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(this);
        tvNew.setOnClickListener(this);
        tvOld.setOnClickListener(this);
        etSelect2.setOnClickListener(this);
        etSelect4.setOnClickListener(this);
        etPhone.setOnClickListener(this);
        tvRelease.setOnClickListener(this);
        // The touch listeners act only on ACTION_UP, so one tap starts one action. They return
        // false so the EditText still handles the touch itself.
        etSelect1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Clears any error backgrounds on the pick fields before the picker opens.
                    isEdittextError(isEdittextError);

                    //进入选择地区页面
                    ChangeCityActivity.start(ReleaseCooperationActivity.this,false);
                }
                return false;
            }
        });
        etSelect3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    isEdittextError(isEdittextError);
                    showList(strHouseType,etSelect3);
                }
                return false;
            }
        });
        etSelect5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    isEdittextError(isEdittextError);
                    showList(strProgress,etSelect5);
                }
                return false;
            }
        });
        //房屋面积的获取焦点监听
        etSelect2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int paddingLeft = etSelect2.getPaddingLeft();
                etSelect2.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_shape);
                etSelect2.setPadding(paddingLeft, 0, 0, 0);
            }
        });
        // On the keyboard's Next action the keyboard is hidden; returning false keeps the default
        // Next handling.
        etSelect2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    AndroidUtil.hideSoftInput(ReleaseCooperationActivity.this);
                }
                return false;
            }
        });
        //项目预算的获取焦点监听
        etSelect4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int paddingLeft = etSelect4.getPaddingLeft();
                etSelect4.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_shape);
                etSelect4.setPadding(paddingLeft, 0, 0, 0);
            }
        });
        etSelect4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    AndroidUtil.hideSoftInput(ReleaseCooperationActivity.this);
                }
                return false;
            }
        });
        //手机号的获取焦点监听
        etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int paddingLeft = etPhone.getPaddingLeft();
                etPhone.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_shape);
                etPhone.setPadding(paddingLeft, 0, 0, 0);
            }
        });
        etPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The phone field is the last input, so it reacts to Done instead of Next.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AndroidUtil.hideSoftInput(ReleaseCooperationActivity.this);
                }
                return false;
            }
        });
    }

    @Override
    public void initData() {
        // A non-null extra switches to edit mode. The form text and the isNew, cooperationID, city
        // and progress fields are filled from it, while area, budget and houseType are still read
        // again from the text in commit().
        cooperation = (Cooperation) getIntent().getSerializableExtra("cooperation");
        if (cooperation == null) {
            tvTitle.setText("发布工程合作");
        } else {
            tvTitle.setText("编辑工程合作");
            isNewOrOld(cooperation.isNew);

            //内容赋值
            etSelect1.setText(cooperation.cityName);
            // Area and budget are numbers on the model, so they are turned into text for the
            // fields.
            etSelect2.setText(String.valueOf(cooperation.area));
            etSelect3.setText(cooperation.houseName);
            etSelect4.setText(String.valueOf(cooperation.budget));
            etSelect5.setText(cooperation.progressName);
            etPhone.setText(cooperation.mobile);

            //变量赋值
            isNew = cooperation.isNew;
            cooperationID = cooperation.id;
            // Rebuilding city from the stored code and name lets commit() pass its null check
            // without a new city pick.
            city = new City(cooperation.cityCode,cooperation.cityName);
            progress = cooperation.progress;
        }
    }

    /**
     * Highlights the chosen option, dims the other and stores the choice in isNew, which is sent
     * on publish.
     */
    private void isNewOrOld(boolean isNewOrOld) {
        if (isNewOrOld) {
            tvNew.setTextColor(getResources().getColor(R.color.dark_red));
            tvNew.setBackgroundResource(R.drawable.house_select_p);

            tvOld.setTextColor(getResources().getColor(R.color.light_black));
            tvOld.setBackgroundResource(R.drawable.house_select_n);

            isNew = true;
        } else {
            tvOld.setTextColor(getResources().getColor(R.color.dark_red));
            tvOld.setBackgroundResource(R.drawable.house_select_p);

            tvNew.setTextColor(getResources().getColor(R.color.light_black));
            tvNew.setBackgroundResource(R.drawable.house_select_n);

            isNew = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:  //返回
                AndroidUtil.hideSoftInput(ReleaseCooperationActivity.this);
                finish();
                break;
            case R.id.tv_release:  //发布
                commit();
                break;
            case R.id.tv_new:
                isNewOrOld(true);
                break;
            case R.id.tv_old:
                isNewOrOld(false);
                break;
            // A tap on an already focused field fires no focus change, so these click cases clear
            // the error shape in the same way the focus listeners do.
            case R.id.et_select2:
                int paddingLeft = etSelect2.getPaddingLeft();
                etSelect2.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_shape);
                etSelect2.setPadding(paddingLeft, 0, 0, 0);
                break;
            case R.id.et_select4:
                int paddingLeft4 = etSelect4.getPaddingLeft();
                etSelect4.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_shape);
                etSelect4.setPadding(paddingLeft4, 0, 0, 0);
                break;
            case R.id.et_phone:
                int paddingLeft5 = etPhone.getPaddingLeft();
                etPhone.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_shape);
                etPhone.setPadding(paddingLeft5, 0, 0, 0);
                break;
        }
    }

    /**
     * 提交信息
     */
    private void commit() {
        //判断
        if (etSelect1.getText().toString().isEmpty() || city == null) {
            // Only the pick-only fields set isEdittextError, because they use the dropdown error
            // drawable and are reset by isEdittextError() on touch. The typed fields are reset by
            // their focus and click handlers.
            isEdittextError = true;

            int paddingLeft = etSelect1.getPaddingLeft();
            etSelect1.setBackgroundResource(R.drawable.release_input_down_error);
            etSelect1.setPadding(paddingLeft, 0, 0, 0);
            ToastUtil.showLongToast(ReleaseCooperationActivity.this, "请填选择城市");
        } else if (etSelect2.getText().toString().isEmpty()) {
            int paddingLeft = etSelect2.getPaddingLeft();
            etSelect2.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_error_shape);
            etSelect2.setPadding(paddingLeft, 0, 0, 0);
            ToastUtil.showLongToast(ReleaseCooperationActivity.this, "请填写房屋面积");
        } else {
            // The range is inclusive, so 0 is rejected and 120 is accepted.
            area = Integer.parseInt(etSelect2.getText().toString());

            if (area < 1 || area > 100000) {
                int paddingLeft = etSelect2.getPaddingLeft();
                etSelect2.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_error_shape);
                etSelect2.setPadding(paddingLeft, 0, 0, 0);
                ToastUtil.showLongToast(ReleaseCooperationActivity.this, "请填写合理的房屋面积");
            } else {
                if (etSelect3.getText().toString().isEmpty()) {
                    isEdittextError = true;
                    int paddingLeft = etSelect3.getPaddingLeft();
                    etSelect3.setBackgroundResource(R.drawable.release_input_down_error);
                    etSelect3.setPadding(paddingLeft, 0, 0, 0);
                    ToastUtil.showLongToast(ReleaseCooperationActivity.this, "请填选择房屋户型");
                } else {
                    // Compares the exact label text written by showList, so the labels here must
                    // match strHouseType.
                    switch (etSelect3.getText().toString()) {
                        case "一居":
                            houseType = 1;
                            break;
                        case "二居":
                            houseType = 2;
                            break;
                        case "三居":
                            houseType = 3;
                            break;
                        case "四居":
                            houseType = 4;
                            break;
                        case "开间":
                            houseType = 5;
                            break;
                        case "复式":
                            houseType = 6;
                            break;
                        case "跃层":
                            houseType = 7;
                            break;
                        case "别墅":
                            houseType = 8;
                            break;
                        case "loft":
                            houseType = 9;
                            break;
                        case "其他":
                            houseType = 10;
                            break;
                    }

                    //项目预算判断
                    if (etSelect4.getText().toString().isEmpty()) {
                        int paddingLeft = etSelect4.getPaddingLeft();
                        etSelect4.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_error_shape);
                        etSelect4.setPadding(paddingLeft, 0, 0, 0);
                        ToastUtil.showLongToast(ReleaseCooperationActivity.this, "请填写项目预算");
                    } else {
                        // Unlike area, zero is allowed, so 0 passes and 100000001 is rejected.
                        budget = Integer.valueOf(etSelect4.getText().toString());
                        if (budget < 0 ||budget > 100000000 ) {
                            int paddingLeft = etSelect4.getPaddingLeft();
                            etSelect4.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_error_shape);
                            etSelect4.setPadding(paddingLeft, 0, 0, 0);
                            ToastUtil.showLongToast(ReleaseCooperationActivity.this, "请填写合理的项目预算");
                        } else {
                            if (etSelect5.getText().toString().isEmpty()) {
                                isEdittextError = true;
                                int paddingLeft = etSelect5.getPaddingLeft();
                                etSelect5.setBackgroundResource(R.drawable.release_input_down_error);
                                etSelect5.setPadding(paddingLeft, 0, 0, 0);
                                ToastUtil.showLongToast(ReleaseCooperationActivity.this, "请填选择装修进度");
                            } else {
                                // Labels must match strProgress exactly; any other text leaves
                                // progress unchanged.
                                switch (etSelect5.getText().toString()) {
                                    case "未开工":
                                        progress = 1;
                                        break;
                                    case "施工中":
                                        progress = 2;
                                        break;
                                }

                                // Accepts exactly 11 digits that start with 1 and have 3, 4, 5, 7
                                // or 8 second. For example, 13812345678 passes, 12812345678 fails
                                // on the second digit and 1381234567 fails with only ten digits.
                                String regEx = "^1[34578][0-9]{9}$";
                                mobile = etPhone.getText().toString();
                                if (TextUtils.isEmpty(mobile)) {
                                    int paddingLeft = etPhone.getPaddingLeft();
                                    etPhone.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_error_shape);
                                    etPhone.setPadding(paddingLeft, 0, 0, 0);
                                    ToastUtil.showLongToast(ReleaseCooperationActivity.this,  "请输入手机号码");
                                } else {
                                    Pattern pattern = Pattern.compile(regEx);
                                    Matcher matcherObj = pattern.matcher(mobile);
                                    if (!matcherObj.matches()) {
                                        int paddingLeft = etPhone.getPaddingLeft();
                                        etPhone.setBackgroundResource(R.drawable.release_recruit_job_cooperation_input_error_shape);
                                        etPhone.setPadding(paddingLeft, 0, 0, 0);
                                        ToastUtil.showLongToast(ReleaseCooperationActivity.this,  "请输入正确的手机号码");
                                    } else {
                                        // A null cooperationID publishes a new listing; otherwise
                                        // it identifies the listing being edited. On success a
                                        // toast is shown, the keyboard is hidden and the screen
                                        // closes. On error only a non-empty message is shown, and
                                        // the form stays open for another try.
                                        UniverseManager.getInstance().publishCooperation(cooperationID,isNew, city.cityCode, city.cityName,
                                                area, houseType, budget,
                                                progress, mobile, new SimpleListener<Object>() {
                                                    @Override
                                                    public void onFinish(Object o) {
                                                        ToastUtil.showLongToast(ReleaseCooperationActivity.this, "发布成功");
                                                        AndroidUtil.hideSoftInput(ReleaseCooperationActivity.this);
                                                        ReleaseCooperationActivity.this.finish();
                                                    }

                                                    @Override
                                                    public void onError(String message) {
                                                        if (!TextUtils.isEmpty(message)) {
                                                            ToastUtil.showLongToast(ReleaseCooperationActivity.this, message);
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 自定义弹出PopupWindow（数组列表）
     */
    private void showList(String[] arr, TextView textView) {
        // A null or empty array returns without showing a popup.
        if (arr == null || arr.length == 0) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.view_popupwindow_select_list, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        // Each string is bound into the tvOperationItemName text view of the item layout.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.item_popupwindow_operation, R.id.tvOperationItemName, arr);
        listView.setAdapter(arrayAdapter);

        showPopupWindow(view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Writes the chosen label into the target field, where commit() later maps it to a
                // code. Dismissing the popup fires the dismiss listener that restores the window
                // alpha.
                textView.setText(arr[position]);
                pwSelectList.dismiss();
            }
        });
    }

    /**
     * 显示PopupWindow
     *
     * @param view 弹出窗口
     */
    private void showPopupWindow(View view) {
        // An open popup is dismissed before its content is swapped, so only one list is ever
        // shown.
        if (pwSelectList != null) {
            pwSelectList.dismiss();
            pwSelectList.setContentView(view);
        } else {
            pwSelectList = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pwSelectList.setOutsideTouchable(true);
            pwSelectList.setFocusable(true);
            // Semi-transparent black backdrop for the list.
            ColorDrawable dw = new ColorDrawable(0xb0000000);
            pwSelectList.setBackgroundDrawable(dw);//设置背景颜色
            pwSelectList.setAnimationStyle(R.style.AnimBottom);
            pwSelectList.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            pwSelectList.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Dims the activity window while the popup is open; the dismiss listener set just below
        // sets the alpha back to 1.
        backgroundAlpha(0.7f);
        pwSelectList.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        // Anchored to the bottom of the decor view, with no offset.
        pwSelectList.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    //设置屏幕背景透明（popwindow出现时）
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window, not of a single view; 1 means fully
        // opaque.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the city picker's request is handled, and only when it returned data; resultCode is
        // not checked. The new city replaces any earlier one.
        if (requestCode == ChangeCityActivity.REQUEST_CODE && data != null) {
            city = (City) data.getSerializableExtra("city");
            etSelect1.setText(city.cityName);
        }
    }

    /**
     * 判断EditText信息错误时，点击触发判断，还原背景
     * @param key
     */
    private void isEdittextError(boolean key) {
        // Does nothing unless the flag is set. It uses etSelect1's left padding for all three pick
        // fields.
        if (key) {
            int paddingLeft = etSelect1.getPaddingLeft();
            etSelect1.setBackgroundResource(R.drawable.release_edittext_selector);
            etSelect3.setBackgroundResource(R.drawable.release_edittext_selector);
            etSelect5.setBackgroundResource(R.drawable.release_edittext_selector);
            etSelect1.setPadding(paddingLeft, 0, 0, 0);
            etSelect3.setPadding(paddingLeft, 0, 0, 0);
            etSelect5.setPadding(paddingLeft, 0, 0, 0);

            isEdittextError = false;
        }
    }

    /**
     * 当有ScrollView时候，调用这句话 使EditText跟随ScrollView滚动
     * @param root     主layout
     * @param context  当前Activity
     */
    private void controlKeyboardLayout(final ScrollView root, final Activity context) {
        // The listener runs on every layout pass of the tree, including those caused by the
        // keyboard opening or closing and by its own scrollTo.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();

                root.getWindowVisibleDisplayFrame(r);

                int screenHeight = root.getRootView().getHeight();

                // Root view height minus the bottom of the visible frame. For example, a root of
                // 1920 with a visible bottom of 1100 gives 820, and anything over 100 counts as
                // the keyboard being shown.
                int heightDifference = screenHeight - (r.bottom);

                if (heightDifference > 100) {

                    // keyboard probably just became visible

                    int[] location = new int[2];

                    //获取焦点控件在窗体的坐标

                    View focus = context.getCurrentFocus();

                    if (focus != null) {

                        focus.getLocationInWindow(location);

                        //计算root滚动高度，使焦点控件在可见区域的底部

                        int scollyHeight = location[1] + focus.getHeight() - r.bottom;

                        if (r.bottom < (location[1] + focus.getHeight())) {

                            root.scrollTo(0, scollyHeight);

                        }


                    }
                } else {

                    // With the keyboard hidden, the form returns to the top.
                    root.scrollTo(0, 0);

                }
            }
        });

    }
}

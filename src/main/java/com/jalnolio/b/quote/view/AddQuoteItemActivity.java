/*
 * Screen for adding or editing one quote line item (a QuotationDetail.RoomItem) and handing it
 * back to the caller with result code 1001. The caller opens it with start() under request code
 * 1000; an "item" extra opens it in edit mode with name and unit locked, and without one a new
 * RoomItem gets a timestamp id. The field roomItem is the shared state: initData creates it,
 * onActivityResult copies a picked template's name, code and price into it, the price handlers
 * read its price for the ±10% range, and the save handler writes the form back into it. The count
 * and price listeners keep the total field at count × price, rounded by DigitalUtil.left2Count.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.DigitalUtil;
import com.jalnolio.hive.util.ToastUtil;

public class AddQuoteItemActivity extends BaseActivity {

    ImageView ivBack, ivCalculator, ivExpandArrow, ivExpandPoint;
    RelativeLayout rlTitle;
    TextView tvTitle;
    TextView tvName;
    EditText etName;
    LinearLayout llName;
    TextView tvCount;
    EditText etCount;
    EditText etInputUnit;
    LinearLayout llCount;
    TextView tvPrice;
    EditText etPrice;
    LinearLayout llPrice;
    TextView tvTotalCost;
    EditText etTotalCost;
    LinearLayout llTotal;
    TextView tvDivider;
    TextView tvInstructions;
    EditText etInstructions;
    Button btSave;
    ImageView ivCancel;

    /**
     * arr holds the unit choices that the arrow button shows in the popup list.
     */
    String[] names, arr;
    /**
     * Created on the first showList call and reused afterwards, with its content view swapped each
     * time.
     */
    PopupWindow pwSelectList;

    /**
     * The item being built or edited; initData sets it, so it is non-null for every listener.
     */
    QuotationDetail.RoomItem roomItem;

    /**
     * Edit mode: the item travels as a Serializable extra under "item", and initData reads it back
     * with getSerializableExtra.
     */
    public static void start(Activity context, QuotationDetail.RoomItem item) {
        Intent intent = new Intent(context, AddQuoteItemActivity.class);
        intent.putExtra("item", item);
        context.startActivityForResult(intent, 1000);
    }

    /**
     * Add mode: with no "item" extra, initData starts from a fresh RoomItem.
     */
    public static void start(Activity context) {
        Intent intent = new Intent(context, AddQuoteItemActivity.class);
        context.startActivityForResult(intent, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_activity_add_quote_item);

        // Widgets must be looked up before listeners are attached to them. initData runs last, so
        // its setText calls already fire the count and price TextWatchers.
        initWidget();
        initListener();
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a pick returned from ChooseQuoteActivity with result 1001 is handled. The template
        // name, code and price go into this.roomItem, so they are saved and drive the range
        // checks; its unit and note fill the fields.
        if (requestCode == 1000 && resultCode == 1001 && data != null) {
            TemplateDetail.RoomItem roomItem = (TemplateDetail.RoomItem) data.getSerializableExtra("item");
            this.roomItem.name = roomItem.name;
            this.roomItem.code = roomItem.code;
            this.roomItem.price = roomItem.price;
            etName.setText(roomItem.name + "  " + roomItem.code);
            etName.setEnabled(false);
            etInputUnit.setText(roomItem.unit);
            etPrice.setText(roomItem.price + "");
            etInstructions.setText(roomItem.note);
        }
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivCancel = (ImageView) findViewById(R.id.ivCancel);
        ivCalculator = (ImageView) findViewById(R.id.ivCalculator);
        ivExpandArrow = (ImageView) findViewById(R.id.ivExpandArrow);
        ivExpandPoint = (ImageView) findViewById(R.id.ivExpandPoint);
        rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
        tvName = (TextView) findViewById(R.id.tvName);
        etName = (EditText) findViewById(R.id.etName);
        etInputUnit = (EditText) findViewById(R.id.etInputUnit);
        llName = (LinearLayout) findViewById(R.id.llName);
        tvCount = (TextView) findViewById(R.id.tvCount);
        etCount = (EditText) findViewById(R.id.etCount);
        llCount = (LinearLayout) findViewById(R.id.llCount);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        etPrice = (EditText) findViewById(R.id.etPrice);
        llPrice = (LinearLayout) findViewById(R.id.llPrice);
        tvTotalCost = (TextView) findViewById(R.id.tvTotalCost);
        etTotalCost = (EditText) findViewById(R.id.etTotalCost);
        llTotal = (LinearLayout) findViewById(R.id.llTotal);
        tvDivider = (TextView) findViewById(R.id.tvDivider);
        tvInstructions = (TextView) findViewById(R.id.tvInstructions);
        etInstructions = (EditText) findViewById(R.id.etInstructions);
        btSave = (Button) findViewById(R.id.btSave);
    }

    @Override
    public void initListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtil.hideSoftInput(AddQuoteItemActivity.this);
                AddQuoteItemActivity.this.finish();
            }
        });
        ivCalculator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCalculator();
            }
        });
        ivExpandArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(arr, etInputUnit);
            }
        });
        // Validates the form and, on success, stores it in roomItem and returns it with result
        // 1001.
        btSave.setOnClickListener(new View.OnClickListener() {

            // These fields belong to the single listener instance and are overwritten on every
            // click.
            String name, count, price, note;
            double dPrice, dCount;

            @Override
            public void onClick(View v) {
                // A name already in roomItem (from edit mode or a template pick) wins over the
                // field text. In that case the field shows name plus two spaces plus code, and
                // that text must not be saved as the name.
                if (!TextUtils.isEmpty(roomItem.name)) {
                    name = roomItem.name;
                } else {
                    name = etName.getText().toString().trim();
                }
                count = etCount.getText().toString().trim();
                price = etPrice.getText().toString().trim();
                note = etInstructions.getText().toString().trim();

                // The checks run in order: the first empty field shows its toast and nothing is
                // saved.
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.showLongToast(App.getContext(), "请填写名称");
                } else if (TextUtils.isEmpty(count)) {
                    ToastUtil.showLongToast(App.getContext(), "请填写数量");
                } else if (TextUtils.isEmpty(price)) {
                    ToastUtil.showLongToast(App.getContext(), "请填写单价");
                } else if (TextUtils.isEmpty(note)) {
                    ToastUtil.showLongToast(App.getContext(), "请填工艺说明及做法");
                } else {
                    // Input that will not parse, such as "1.2.3", shows a format toast and aborts
                    // the save.
                    try {
                        dPrice = Double.parseDouble(price);
                        dCount = Double.parseDouble(count);
                    } catch (Exception e) {
                        ToastUtil.showLongToast(App.getContext(), "您输入的数字格式不对");
                        return;
                    }
                    // The range applies only to coded, non-custom ("ZDY") items with a price.
                    // Example: a template price of 100 accepts 90 to 110, so 89 or 111 shows the
                    // range toast and the save is refused.
                    if (roomItem.price > 0.001 && !TextUtils.isEmpty(roomItem.code) && !roomItem.code.contains("ZDY")
                            && (dPrice < roomItem.price * 0.9 || dPrice > roomItem.price * 1.1)) {
                        ToastUtil.showLongToast(App.getContext(), "该项单价的输入价格范围为：" +
                                DigitalUtil.left2Count(roomItem.price * 0.9) + "-" + DigitalUtil.left2Count(roomItem.price * 1.1));
                    } else {
                        // The unit is taken untrimmed from its field, unlike the other values.
                        roomItem.name = name;
                        roomItem.count = dCount;
                        roomItem.price = dPrice;
                        roomItem.note = note;
                        roomItem.unit = etInputUnit.getText().toString();
                        // An item without a code is custom. It gets "ZDY-101", and that value
                        // exempts it from the range check next time.
                        if (TextUtils.isEmpty(roomItem.code)) {   //自定义
                            roomItem.code = "ZDY-101";
                        }
                        Intent intent = new Intent();
                        intent.putExtra("item", roomItem);
                        setResult(1001, intent);
                        AddQuoteItemActivity.this.finish();
                    }
                }
            }
        });
        // Opens the template picker. Its pick arrives in onActivityResult, which locks the name
        // field.
        ivExpandPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseQuoteActivity.start(AddQuoteItemActivity.this);
            }
        });
        // When count loses focus, the value is rounded with left2Count and written back, and the
        // total is recomputed if a price is present. Unparsable text leaves every field as it is.
        etCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            String strCount, strPrice;
            double tempCount;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                strCount = ((EditText) v).getText().toString();
                strPrice = etPrice.getText().toString().trim();
                // The texts are read on every focus change, but they are acted on only when focus
                // is lost.
                if (!hasFocus) {
                    try {
                        tempCount = Double.parseDouble(strCount);
                    } catch (Exception e) {
                        return;
                    }
                    tempCount = DigitalUtil.left2Count(tempCount);
                    // This setText also fires the count TextWatcher, which recomputes the total a
                    // second time with the same values.
                    etCount.setText("" + tempCount);
                    if (!TextUtils.isEmpty(strPrice)) {
                        try {
                            etTotalCost.setText("" + DigitalUtil.left2Count(tempCount * Double.parseDouble(strPrice)));
                        } catch (Exception e) {
                            etTotalCost.setText("");
                        }
                    }
                }
            }
        });

        //实时监听
        etCount.addTextChangedListener(new TextWatcher() {
            String strPrice;
            double dPrice, dCount;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Recomputes the total on each keystroke. If either count or price does not parse
            // (empty, or partial input such as "."), it returns early and the total keeps its last
            // value. Example: count "2" and price "12.5" give a total of 25.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                strPrice = etPrice.getText().toString().trim();
                try {
                    dPrice = Double.parseDouble(strPrice);
                    dCount = Double.parseDouble(s.toString());
                } catch (Exception e) {
                    return;
                }
                // Count is rounded before multiplying, so the total matches the rounded count
                // shown after focus leaves.
                dCount = DigitalUtil.left2Count(dCount);
                if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(strPrice)) {
                    try {
                        etTotalCost.setText(DigitalUtil.left2Count(dPrice * dCount) + "");
                    } catch (Exception e) {
                        etTotalCost.setText("0.00");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // When price loses focus, it is rounded and checked against the template price. The
        // warning toast needs a non-custom code, but the clamping below needs only a positive
        // roomItem.price.
        etPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            String strPrice, strCount;
            double tempPrice;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                strPrice = ((EditText) v).getText().toString();
                strCount = etCount.getText().toString().trim();
                if (!hasFocus) {
                    try {
                        tempPrice = Double.parseDouble(strPrice);
                    } catch (Exception e) {
                        return;
                    }
                    tempPrice = DigitalUtil.left2Count(tempPrice);
                    if (roomItem.price > 0 && !TextUtils.isEmpty(roomItem.code) && !roomItem.code.contains("ZDY")
                            && (tempPrice < roomItem.price * 0.9 || tempPrice > roomItem.price * 1.1)) {
                        ToastUtil.showLongToast(App.getContext(), "该项单价的输入价格范围为：" +
                                DigitalUtil.left2Count(roomItem.price * 0.9) + "-" + DigitalUtil.left2Count(roomItem.price * 1.1));
                    }
                    // An out-of-range price is replaced by the nearest bound. Example: template
                    // 100 and typed 120 give a toast and the field becomes 110. The total is then
                    // recomputed by the price TextWatcher that this setText fires, not here.
                    if (roomItem.price > 0 && tempPrice < roomItem.price * 0.9) {
                        etPrice.setText(DigitalUtil.left2Count(roomItem.price * 0.9) + "");
                    } else if (roomItem.price > 0 && tempPrice > roomItem.price * 1.1) {
                        etPrice.setText(DigitalUtil.left2Count(roomItem.price * 1.1) + "");
                    } else {
                        etPrice.setText("" + tempPrice);
                        if (!TextUtils.isEmpty(strCount)) {
                            try {
                                etTotalCost.setText(DigitalUtil.left2Count(tempPrice * Double.parseDouble(strCount)) + "");
                            } catch (Exception e) {
                                etTotalCost.setText("");
                            }
                        }
                    }
                }
            }
        });

        // Recomputes the total when the price text changes. onTextChanged reads the count text,
        // and afterTextChanged uses it.
        etPrice.addTextChangedListener(new TextWatcher() {
            String strCount;
            double tempPrice;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                strCount = etCount.getText().toString().trim();
                if (TextUtils.isEmpty(s.toString())) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or unparsable price text leaves the total unchanged.
                if (!TextUtils.isEmpty(s.toString())) {
                    try {
                        tempPrice = Double.parseDouble(s.toString());
                    } catch (Exception e) {
                        return;
                    }
                    if (!TextUtils.isEmpty(s.toString()) && !TextUtils.isEmpty(strCount)) {
                        try {
                            etTotalCost.setText("" + DigitalUtil.left2Count(tempPrice * Double.parseDouble(strCount)));
                        } catch (Exception e) {
                            etTotalCost.setText("");
                        }
                    }
                }
            }
        });

        // Resets every field to the values stored in roomItem. In add mode this shows the default
        // values of a new RoomItem, or the picked template item's. Here the total is not rounded
        // and uses count even when count is not positive.
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etName.setText(roomItem.name + "  " + roomItem.code);
                if (roomItem.count > 0) {
                    etCount.setText("" + roomItem.count);
                } else {
                    etCount.setText("");
                }
                etInputUnit.setText(roomItem.unit);
                etPrice.setText(roomItem.price + "");
                etTotalCost.setText("" + roomItem.price * roomItem.count);
                etInstructions.setText(roomItem.note);
            }
        });
    }

    /**
     * Shows the given strings in a bottom popup list. Choosing a row copies it into editText and
     * closes the popup. A null or empty array shows nothing.
     */
    private void showList(final String[] arr, final EditText editText) {
        if (arr == null || arr.length == 0) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.b_popupwindow_select_list, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.b_popupwindow_operation_item,
                R.id.tvOperationItemName, arr);
        listView.setAdapter(arrayAdapter);
        showPopupWindow(view);

        // Binding the click listener after showing is fine because no row can be tapped before
        // this method returns.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editText.setText(arr[position]);
                pwSelectList.dismiss();
            }
        });
    }

    @Override
    public void initData() {
        // Edit mode locks the name, unit and both pickers, so the item's name, code and unit stay
        // as passed in. Count, price and note remain editable.
        etName.setFocusable(true);
        //初始化
        roomItem = new QuotationDetail.RoomItem();
        // This local shadows the field. Only when the extra exists does it replace the fresh item
        // created just above.
        QuotationDetail.RoomItem roomItem = (QuotationDetail.RoomItem) getIntent().getSerializableExtra("item");
        if (roomItem != null) {
            this.roomItem = roomItem;
            tvTitle.setText("编辑子目");
            etName.setEnabled(false);
            etInputUnit.setEnabled(false);
            ivExpandPoint.setEnabled(false);
            ivExpandArrow.setEnabled(false);
            etName.setText(roomItem.name + "  " + roomItem.code);
            if (roomItem.count > 0) {
                etCount.setText("" + roomItem.count);
            } else {
                etCount.setText("");
            }
            etInputUnit.setText(roomItem.unit);
            etPrice.setText(roomItem.price + "");
            // This overwrites the rounded total that the price TextWatcher has just set with the
            // raw product.
            etTotalCost.setText(roomItem.price * roomItem.count + "");
            etInstructions.setText(roomItem.note);
        } else {
            // Only new items get an id, built from the current time in milliseconds.
            this.roomItem.id = System.currentTimeMillis() + "";
        }
        arr = new String[]{"米", "平米", "根", "项"};
        names = new String[]{"吊顶 010020", "吊顶 010021", "吊顶 010022", "吊顶 010023", "吊顶 010024", "吊顶 010025"};
    }

    /**
     * Shows the popup at the bottom of the window and dims the activity to 70% alpha until
     * dismissal restores it. An already-open popup is dismissed first, and its dismiss listener
     * restores alpha before the dim is applied again.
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
        // Setting the listener on each show replaces the previous one, so exactly one restore runs
        // per dismissal.
        pwSelectList.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        pwSelectList.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * 呼叫系统计算器
     */
    public void startCalculator() {
        // Looks up an installed app through AndroidUtil.getAllApps with the two given strings and
        // launches that package's launch intent. If nothing is found, it shows a "calculator not
        // found" toast.
        PackageInfo packageInfo = AndroidUtil.getAllApps("Calculator", "calculator");
        if (packageInfo != null) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
            startActivity(intent);
        } else {
            ToastUtil.showLongToast(this, "未找到计算器");
        }
    }

    /**
     * Sets the whole activity window's alpha. Values below 1 fade the screen behind the popup.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

}

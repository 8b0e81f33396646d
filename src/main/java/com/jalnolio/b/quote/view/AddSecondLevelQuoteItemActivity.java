/*
 * Edits an existing sub-item of a quote template, or creates a new one, and returns it to the
 * caller as an activity result. When start passes a RoomItem, initData locks the name and unit and
 * prefills every field. Without one, a new RoomItem gets a time-based id. Price input is held near
 * the item's stored price: on focus loss the field is clamped into 90% to 110% of that price, and
 * on save a price outside the band is rejected for items whose code does not contain "ZDY". A
 * valid save writes the form back into roomItem and returns it under "item" with result code 1001.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.DigitalUtil;
import com.jalnolio.hive.util.ToastUtil;

public class AddSecondLevelQuoteItemActivity extends BaseActivity {

    ImageView ivBack;
    TextView tvTitle;
    RelativeLayout rlTitle;

    ImageView ivCancel;
    TextView tvName;
    EditText etName;
    LinearLayout llName;
    TextView tvUnit;
    EditText etUnit;
    ImageView ivExpandArrow;
    LinearLayout llUnit;
    TextView tvPrice;
    EditText etPrice;
    TextView tvPriceUnit;
    LinearLayout llPrice;
    TextView tvDivider;
    TextView tvInstructions;
    EditText etInstructions;
    Button btSave;

    String[] arr;
    PopupWindow pwSelectList;
    TemplateDetail.RoomItem roomItem;

    /**
     * Launched for a result with request code 1000. A null item opens the form in create mode.
     */
    public static void start(Activity context, TemplateDetail.RoomItem item) {
        Intent starter = new Intent(context, AddSecondLevelQuoteItemActivity.class);
        starter.putExtra("item", item);
        context.startActivityForResult(starter, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initListener runs before initData, which works because the listeners read roomItem and
        // arr only when they fire.
        setContentView(R.layout.b_activity_add_sencond_level_quote_item);
        initWidget();
        initListener();
        initData();
    }

    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivCancel = (ImageView) findViewById(R.id.ivCancel);
        rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
        tvName = (TextView) findViewById(R.id.tvName);
        etName = (EditText) findViewById(R.id.etName);
        llName = (LinearLayout) findViewById(R.id.llName);
        tvUnit = (TextView) findViewById(R.id.tvUnit);
        etUnit = (EditText) findViewById(R.id.etUnit);
        ivExpandArrow = (ImageView) findViewById(R.id.ivExpandArrow);
        llUnit = (LinearLayout) findViewById(R.id.llUnit);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        etPrice = (EditText) findViewById(R.id.etPrice);
        tvPriceUnit = (TextView) findViewById(R.id.tvPriceUnit);
        llPrice = (LinearLayout) findViewById(R.id.llPrice);
        tvDivider = (TextView) findViewById(R.id.tvDivider);
        tvInstructions = (TextView) findViewById(R.id.tvInstructions);
        etInstructions = (EditText) findViewById(R.id.etInstructions);
        btSave = (Button) findViewById(R.id.btSave);
    }

    @Override
    public void initListener() {

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidUtil.hideSoftInput(AddSecondLevelQuoteItemActivity.this);
                finish();
            }
        });

        ivExpandArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // arr is assigned in initData, so the unit list exists once onCreate has finished.
                showList(arr, etUnit);
            }
        });

        // These fields belong to the single listener instance and are overwritten on each click.
        btSave.setOnClickListener(new View.OnClickListener() {
            String strPrice;
            String name;
            double dPrice;
            String note;

            @Override
            public void onClick(View view) {
                // In edit mode roomItem.name is already set, so the stored name is kept and etName
                // is not read back. In that mode etName shows the name followed by the code.
                if (!TextUtils.isEmpty(roomItem.name)) {
                    name = roomItem.name;
                } else {
                    name = etName.getText().toString().trim();
                }
                strPrice = etPrice.getText().toString().trim();
                note = etInstructions.getText().toString().trim();

                // Checks run in the order name, price, note. The first empty one shows a toast and
                // nothing is saved.
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.showLongToast(App.getContext(), "请填写名称");
                } else if (TextUtils.isEmpty(strPrice)) {
                    ToastUtil.showLongToast(App.getContext(), "请填写单价");
                } else if (TextUtils.isEmpty(note)) {
                    ToastUtil.showLongToast(App.getContext(), "请填工艺说明及做法");
                } else {
                    try {
                        dPrice = Double.parseDouble(strPrice);
                    } catch (Exception e) {
                        ToastUtil.showLongToast(App.getContext(), "您输入的数字格式不对");
                        return;
                    }

                    // The range check applies only to items with a positive price and a non-empty
                    // code that lacks "ZDY". For example, a stored price of 100 allows 90 to 110,
                    // so 120 is rejected with a toast showing both bounds formatted by left2Count.
                    if (roomItem.price > 0 && !TextUtils.isEmpty(roomItem.code) && !roomItem.code.contains("ZDY")) {
                        if (dPrice < roomItem.price * 0.9 || dPrice > roomItem.price * 1.1) {
                            ToastUtil.showLongToast(App.getContext(), "该项单价的输入价格范围为："
                                    + DigitalUtil.left2Count(roomItem.price * 0.9) + "-" + DigitalUtil.left2Count(roomItem.price * 1.1));
                            return;
                        }
                    }

                    // roomItem is changed only after every check passes, so a rejected save leaves
                    // it as it was loaded.
                    roomItem.name = name;
                    roomItem.price = dPrice;
                    roomItem.note = note;
                    roomItem.unit = etUnit.getText().toString();
                    // Items without a code get a fixed default code here before they are returned.
                    if (TextUtils.isEmpty(roomItem.code)) {
                        roomItem.code = "ZDY-101";
                    }
                    Intent intent = new Intent();
                    intent.putExtra("item", roomItem);
                    setResult(1001, intent);
                    finish();
                }
            }
        });

        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the form to the values held in roomItem, using the same name-plus-code
                // format as initData.
                etName.setText(roomItem.name + "  " + roomItem.code);
                etUnit.setText(roomItem.unit);
                etPrice.setText(roomItem.price + "");
                etInstructions.setText(roomItem.note);
            }
        });

        // On focus loss the price is rounded with left2Count and forced into the allowed band, so
        // the user sees the corrected value before saving.
        etPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            String strPrice;
            double dPrice;

            @Override
            public void onFocusChange(View view, boolean b) {
                EditText editText = (EditText) view;
                strPrice = editText.getText().toString();
                // Acts only when focus is lost. Text that does not parse is left untouched.
                if (!b) {
                    try {
                        dPrice = Double.parseDouble(strPrice);
                    } catch (Exception e) {
                        return;
                    }
                    dPrice = DigitalUtil.left2Count(dPrice);

                    // The warning toast uses the same code test as the save handler.
                    if (roomItem.price > 0 && !TextUtils.isEmpty(roomItem.code) && !roomItem.code.contains("ZDY")) {
                        if (dPrice < roomItem.price * 0.9 || dPrice > roomItem.price * 1.1) {
                            ToastUtil.showLongToast(App.getContext(), "该项单价的输入价格范围为："
                                    + DigitalUtil.left2Count(roomItem.price * 0.9) + "-" + DigitalUtil.left2Count(roomItem.price * 1.1));
                        }
                    }

                    // The clamp checks only for a positive stored price and does not apply the
                    // code test above. For example, with a stored price of 100, an entry of 85
                    // becomes 90, 115 becomes 110, and 95 stays 95 after rounding.
                    if (roomItem.price > 0 && dPrice < roomItem.price * 0.9) {
                        etPrice.setText(DigitalUtil.left2Count(roomItem.price * 0.9) + "");
                    } else if (roomItem.price > 0 && dPrice > roomItem.price * 1.1) {
                        etPrice.setText(DigitalUtil.left2Count(roomItem.price * 1.1) + "");
                    } else {
                        etPrice.setText(DigitalUtil.left2Count(dPrice) + "");
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        etName.setFocusable(true);

        // Unit choices offered by the popup behind the expand arrow.
        arr = new String[]{"米", "平米", "根", "项", "套", "延米"};
        roomItem = new TemplateDetail.RoomItem();

        TemplateDetail.RoomItem item = (TemplateDetail.RoomItem) getIntent().getSerializableExtra("item");

        // In edit mode the name field, the unit field and the unit picker are disabled, so only
        // the price and the note can change.
        if (item != null) {
            roomItem = item;
            etName.setEnabled(false);
            ivExpandArrow.setEnabled(false);
            etUnit.setEnabled(false);
            tvTitle.setText("编辑子目");
            etName.setText(item.name + "  " + item.code);
            etUnit.setText(item.unit);
            etPrice.setText(item.price + "");
            etInstructions.setText(item.note);
        } else {
            // A new item's id is the current time in milliseconds, as a string.
            roomItem.id = System.currentTimeMillis() + "";
        }
    }

    private void showList(String[] arr, EditText editText) {
        // Nothing is shown for a null or empty choice list.
        if (arr == null || arr.length == 0) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.b_popupwindow_select_list, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.b_popupwindow_operation_item,
                R.id.tvOperationItemName, arr);
        listView.setAdapter(arrayAdapter);
        showPopupWindow(view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Writes the chosen unit into the given field and closes the popup. The popup's
                // dismiss listener then restores the window's full opacity.
                editText.setText(arr[position]);
                pwSelectList.dismiss();
            }
        });
    }

    private void showPopupWindow(View view) {

        // The popup is reused. Dismissing it first lets the new content view take effect when it
        // is shown again below.
        if (pwSelectList != null) {
            pwSelectList.dismiss();
            pwSelectList.setContentView(view);
        } else {
            pwSelectList = new PopupWindow(view,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // 加了这个popWindow才能消失
            pwSelectList.setOutsideTouchable(true);
            // 是PopupWindow可获取焦点，只有获取焦点，才能在触摸其他位置时候让PopupWindow消失
            pwSelectList.setFocusable(true);
            ColorDrawable dw = new ColorDrawable(0xb0000000);
            pwSelectList.setBackgroundDrawable(dw);
            pwSelectList.setAnimationStyle(R.style.AnimBottom);
            pwSelectList.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            pwSelectList.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // The dimming comes after any dismiss above, so the dismiss listener's reset to full alpha
        // does not undo it.
        backgroundAlpha(0.7f);

        // Registered again on every show. Whether the popup closes through an item click or an
        // outside touch, the window returns to full opacity.
        pwSelectList.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        pwSelectList.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Sets the alpha of the whole activity window, which dims everything behind the popup.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }
}

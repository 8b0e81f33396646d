/*
 * Lets the user pick a quotation template and describe a dwelling's room counts, then asks
 * QuoteManager to create a quotation and opens the editor with the result. onCreate reads the
 * optional Project from the arguments, and onCreateView inflates once and then runs initWidget,
 * initData and initListener in that order, because the later two use the views found by the first.
 * initData loads templates asynchronously into names and templates, which the template picker
 * offers; a pick sets selectTemplate. Rooms added from the second popup add Holders to
 * dynamicViews or zdyViews, and collectData reads them with the three count fields into the JSON
 * that saveData sends.
 */
package com.jalnolio.b.quote.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.jalnolio.b.model2.Project;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.b.quote.model.Template;
import com.jalnolio.common.SimpleListListener;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseFragment;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.App;
import com.jalnolio.hive.util.TimeUtil;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteTemplateImportFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The three type tags are stored under "type" in otherRoomList; addRoomType compares them with
     * ==, so the type passed in must be one of these same constant instances.
     */
    private static final String EDITABLE = "editable";
    private static final String FIXED = "fixed";
    private static final String DIY = "diy";
    private View rootView;
    private TextView tvAddOtherRoom;
    private LinearLayout llFirstNormalRoomType;
    private LinearLayout llSecondNormalRoomType;
    private LinearLayout llDIYRoomType;
    /**
     * One popup serves both the template list and the other-room menu; showPopupWindow swaps its
     * content view for each use.
     */
    private PopupWindow pwSelectList;
    /**
     * Holders of added editable rooms; collectData maps each tvName through formatParam to a JSON
     * key.
     */
    private ArrayList<Holder> dynamicViews;
    /**
     * Holders of custom rooms; collectData turns each one into a {name, num} entry of the "zdy"
     * array.
     */
    private ArrayList<Holder> zdyViews;
    private NiftyProgressBar pb;
    private ImageView ivMinusRoom;
    private ImageView ivPlusRoom;
    private ImageView ivMinusHall;
    private ImageView ivPlusHall;
    private ImageView ivMinusToilet;
    private ImageView ivPlusToilet;
    private EditText etRoomNum;
    private EditText etHallNum;
    private EditText etToiletNum;
    private ImageView ivExpandArrow;
    private EditText etQuoteTemplate;
    private Button btnConfirm;
    private Button btnOneRoomOneHallOneToilet;
    private Button btnTwoRoomOneHallOneToilet;
    private Button btnThreeRoomOneHallOneToilet;
    private Project project;
    private EditText etQuoteName;
    /**
     * Server templates, where templates[i] matches names[i + 1] because names[0] is the fixed
     * guidance entry; stays null when the request returns none.
     */
    private ArrayList<Template> templates;
    /**
     * Labels for the template picker, null until the template request finishes, and showList
     * returns without showing anything while it is null.
     */
    private String[] names;
    /**
     * Null stands for the guidance entry, and saveData then sends an empty template id.
     */
    private Template selectTemplate;
    /**
     * Scratch values for the plus and minus buttons, re-read from their fields on every click.
     */
    private int nRoom;
    private int nHall;
    private int nToilet;
    /**
     * Entries of the "add other room" menu; each map holds a display "text" and a "type" tag.
     */
    private ArrayList<Map<String, String>> otherRoomList;
    private LinearLayout layout;
    /**
     * Estimated heights of the two room columns, used by addToShorterColumn to pick where the next
     * row goes.
     */
    private int firstColumnHeight;
    private int secondColumnHeight;
    /**
     * Only marks whether the first row has been placed; it stops at 1.
     */
    private int nAddCount = 0;

    public static QuoteTemplateImportFragment newInstance() {
        return new QuoteTemplateImportFragment();
    }

    /**
     * The project is stored in the arguments under "project", and onCreate reads it back under the
     * same key; saveData later uses its measureID and clientName.
     */
    public static QuoteTemplateImportFragment newInstance(Project project) {
        QuoteTemplateImportFragment fragment = new QuoteTemplateImportFragment();
        Bundle args = new Bundle();
        args.putSerializable("project", project);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached so it is inflated and wired only once per fragment instance; on later
        // calls it is detached from its old parent first, since a view with a parent cannot be
        // added to another container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.b_fragment_import_quote_template, null);
            initWidget(rootView);
            initData();
            initListener();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            project = (Project) getArguments().getSerializable("project");
        }
    }

    /**
     * Every tap is routed to onClick by view id, and the three count fields get the clamping
     * watcher.
     */
    private void initListener() {
        tvAddOtherRoom.setOnClickListener(this);
        ivMinusRoom.setOnClickListener(this);
        ivPlusRoom.setOnClickListener(this);
        ivMinusHall.setOnClickListener(this);
        ivPlusHall.setOnClickListener(this);
        ivMinusToilet.setOnClickListener(this);
        ivPlusToilet.setOnClickListener(this);
        ivExpandArrow.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnOneRoomOneHallOneToilet.setOnClickListener(this);
        btnTwoRoomOneHallOneToilet.setOnClickListener(this);
        btnThreeRoomOneHallOneToilet.setOnClickListener(this);

        setTextWatcher(etRoomNum);
        setTextWatcher(etHallNum);
        setTextWatcher(etToiletNum);
    }

    /**
     * Keeps a count field within 0 to 30: text that does not parse becomes "0", values above 30
     * become "30" with a toast, and negatives become "0". Each setText fires this watcher again,
     * which then parses the new text and leaves it unchanged; typing "45" gives "30", which
     * rechecks as 30 and stops.
     */
    private void setTextWatcher(final EditText etNum) {
        etNum.addTextChangedListener(new TextWatcher() {
            String strNum;
            int num;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                strNum = editable.toString();
                try {
                    // num is a field of the watcher, so when parsing fails the checks below still
                    // see the last value that did parse.
                    num = Integer.parseInt(strNum);
                }catch (Exception e) {
                    etNum.setText("0");
                }
                if (num > 30) {
                    ToastUtil.showLongToast(App.getContext(), "输入上限为30");
                    etNum.setText("30");
                }

                if (num < 0) {
                    etNum.setText("0");
                }
            }
        });
    }

    private void initData() {
        // The default quote name is a fixed prefix followed by today's date, and the progress bar
        // created next is the one saveData shows.
        etQuoteName.setText("我的报价单-" + TimeUtil.getCurrentDateWithoutTime());
        pb = NiftyProgressBar.newInstance(getActivity()).withMessage("正在加载...");
        dynamicViews = new ArrayList<Holder>();
        zdyViews = new ArrayList<Holder>();
        initAddOtherRoomData();

        // The request is asynchronous, so names stays null until onFinish runs; on error nothing
        // is set and the picker stays unavailable.
        QuoteManager.getInstance().getTemplates(new SimpleListListener<Template>() {
            @Override
            public void onFinish(ArrayList<Template> templates) {
                // With no templates the picker holds only the guidance entry, and templates is
                // left null.
                if (templates == null || templates.size() < 1) {
                    names = new String[]{"指导报价"};
                } else {
                    QuoteTemplateImportFragment.this.templates = new ArrayList<>();
                    QuoteTemplateImportFragment.this.templates = templates;
                    // For example, two templates give a names array of length 3: the guidance
                    // entry, then the first and second template names.
                    names = new String[templates.size() + 1];
                    names[0] = "指导报价";
                    for (int i = 1; i < names.length; i++) {
                        names[i] = templates.get(i - 1).name;
                    }
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * The menu order is the order added here: three editable rooms, then the custom entry.
     */
    private void initAddOtherRoomData() {
        otherRoomList = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        map.put("text", "储物间");
        map.put("type", EDITABLE);
        otherRoomList.add(map);
        Map<String, String> map1 = new HashMap<>();
        map1.put("text", "书房");
        map1.put("type", EDITABLE);
        otherRoomList.add(map1);
        Map<String, String> map2 = new HashMap<>();
        map2.put("text", "衣帽间");
        map2.put("type", EDITABLE);
        otherRoomList.add(map2);
        Map<String, String> map3 = new HashMap<>();
        map3.put("text", "自定义");
        map3.put("type", DIY);
        otherRoomList.add(map3);
    }

    private void initWidget(View rootView) {
        tvAddOtherRoom = (TextView) rootView.findViewById(R.id.tvAddOtherRoom);
        llFirstNormalRoomType = (LinearLayout) rootView.findViewById(R.id.llFirstNormalRoomType);
        llSecondNormalRoomType = (LinearLayout) rootView.findViewById(R.id.llSecondNormalRoomType);
        llDIYRoomType = (LinearLayout) rootView.findViewById(R.id.llDIYRoomType);
        ivMinusRoom = (ImageView) rootView.findViewById(R.id.ivMinusRoom);
        ivPlusRoom = (ImageView) rootView.findViewById(R.id.ivPlusRoom);
        ivMinusHall = (ImageView) rootView.findViewById(R.id.ivMinusHall);
        ivPlusHall = (ImageView) rootView.findViewById(R.id.ivPlusHall);
        ivMinusToilet = (ImageView) rootView.findViewById(R.id.ivMinusToilet);
        ivPlusToilet = (ImageView) rootView.findViewById(R.id.ivPlusToilet);
        etRoomNum = (EditText) rootView.findViewById(R.id.etRoomNum);
        etHallNum = (EditText) rootView.findViewById(R.id.etHallNum);
        etToiletNum = (EditText) rootView.findViewById(R.id.etToiletNum);
        ivExpandArrow = (ImageView) rootView.findViewById(R.id.ivExpandArrow);
        etQuoteTemplate = (EditText) rootView.findViewById(R.id.etQuoteTemplate);
        btnConfirm = (Button) rootView.findViewById(R.id.btnConfirm);
        btnOneRoomOneHallOneToilet = (Button) rootView.findViewById(R.id.btnOneRoomOneHallOneToilet);
        btnTwoRoomOneHallOneToilet = (Button) rootView.findViewById(R.id.btnTwoRoomOneHallOneToilet);
        btnThreeRoomOneHallOneToilet = (Button) rootView.findViewById(R.id.btnThreeRoomOneHallOneToilet);
        etQuoteName = (EditText) rootView.findViewById(R.id.etQuoteName);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the template picker and writes the chosen label into etQuoteTemplate.
            case R.id.ivExpandArrow:
                showList(names, etQuoteTemplate);
                break;
            // The three preset buttons send fixed counts straight away and ignore the count fields
            // and any added rooms.
            case R.id.btnOneRoomOneHallOneToilet:
                saveData(collectData(1, 1, 1));
                break;
            case R.id.btnTwoRoomOneHallOneToilet:
                saveData(collectData(2, 1, 1));
                break;
            case R.id.btnThreeRoomOneHallOneToilet:
                saveData(collectData(3, 1, 1));
                break;
            // Each plus or minus button reads its field, steps within 0 to 30 and writes the
            // result back; the watcher keeps the field numeric so the parse normally succeeds.
            case R.id.ivMinusRoom:
                nRoom = Integer.parseInt(etRoomNum.getText().toString().trim());
                if (nRoom > 0) {
                    nRoom--;
                }
                etRoomNum.setText("" + nRoom);
                break;
            case R.id.ivPlusRoom:
                nRoom = Integer.parseInt(etRoomNum.getText().toString().trim());
                if (nRoom < 30) {
                    nRoom++;
                }
                etRoomNum.setText("" + nRoom);
                break;
            case R.id.ivMinusToilet:
                nToilet = Integer.parseInt(etToiletNum.getText().toString().trim());
                if (nToilet > 0) {
                    nToilet--;
                }
                etToiletNum.setText("" + nToilet);
                break;
            case R.id.ivPlusToilet:
                nToilet = Integer.parseInt(etToiletNum.getText().toString().trim());
                if (nToilet < 30) {
                    nToilet++;
                }
                etToiletNum.setText("" + nToilet);
                break;
            case R.id.ivMinusHall:
                nHall = Integer.parseInt(etHallNum.getText().toString().trim());
                if (nHall > 0) {
                    nHall--;
                }
                etHallNum.setText("" + nHall);
                break;
            case R.id.ivPlusHall:
                nHall = Integer.parseInt(etHallNum.getText().toString().trim());
                if (nHall < 30) {
                    nHall++;
                }
                etHallNum.setText("" + nHall);
                break;
            case R.id.tvAddOtherRoom:
                showOperationList(otherRoomList);
                break;
            // Confirm sends the values from the count fields together with all added rooms.
            case R.id.btnConfirm:
                saveData(collectData());
                break;
        }
    }

    /**
     * Builds the preset request, with the room, hall and toilet counts under ws, kt and wsj and
     * four more keys always set to 1; a JSONException yields null, so saveData does nothing.
     */
    private JSONObject collectData(int nRoom, int nHall, int nToilet) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ws", nRoom);
            jsonObject.put("kt", nHall);
            jsonObject.put("wsj", nToilet);
            jsonObject.put("sdzh", 1);
            jsonObject.put("cczh", 1);
            jsonObject.put("yt", 1);
            jsonObject.put("cf", 1);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Builds the request from the fields, returning null (and saveData then does nothing) when any
     * count fails to parse or a custom room has an empty name, the latter with a toast.
     */
    private JSONObject collectData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ws", Integer.parseInt(etRoomNum.getText().toString()));
            jsonObject.put("kt", Integer.parseInt(etHallNum.getText().toString()));
            jsonObject.put("wsj", Integer.parseInt(etToiletNum.getText().toString()));
            jsonObject.put("sdzh", 1);
            jsonObject.put("cczh", 1);
            jsonObject.put("yt", 1);
            jsonObject.put("cf", 1);

            if (dynamicViews != null && dynamicViews.size() > 0) {
                for (Holder h : dynamicViews) {
                    // The key comes from the row's label through formatParam, so "书房" with a count
                    // of 2 adds "sf": 2; two rows giving the same key leave only the later value,
                    // as put replaces it.
                    jsonObject.put(formatParam(h.tvName.getText().toString().trim()), Integer.parseInt(h.etNum.getText().toString()));
                }
            }
            JSONArray jsonArray = null;

            if (zdyViews != null && zdyViews.size() > 0) {
                jsonArray = new JSONArray();
                try {
                    for (Holder h : zdyViews) {
                        String tempName = h.etInput.getText().toString();
                        if (TextUtils.isEmpty(tempName)) {
                            ToastUtil.showLongToast(App.getContext(),"请输入自定义分室名称");
                            return null;
                        } else {
                            // A custom room named "A" with a count of 2 becomes
                            // {"name":"A","num":2} in the array.
                            jsonArray.put(new JSONObject().put("name", tempName).put("num", Integer.parseInt(h.etNum.getText().toString())));
                        }
                    }
                } catch (Exception e) {
                    return null;
                }

            }

            // The "zdy" array is attached only when at least one custom room exists.
            if (jsonArray != null && jsonArray.length() > 0) {
                jsonObject.put("zdy", jsonArray);
            }
            return jsonObject;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Null input means collectData already rejected the data, so nothing is sent; a non-empty
     * quote name is also required. On success the returned quotation gets the user's name, the
     * editor opens with the project's measure id and client name, and the host activity finishes
     * so Back does not return here.
     */
    private void saveData(final JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        final String quoteName = etQuoteName.getText().toString().trim();
        if (TextUtils.isEmpty(quoteName)) {
            ToastUtil.showLongToast(App.getContext(), "请填写报价单名称");
        } else {
            pb.show();
            // An empty id is sent when the guidance entry is chosen or nothing was picked.
            QuoteManager.getInstance().createQuotation(selectTemplate == null ? "" : selectTemplate.id, jsonObject, new SimpleListener<QuotationDetail>() {
                @Override
                public void onFinish(QuotationDetail quotationDetail) {
                    pb.dismiss();
                    quotationDetail.quotation.name = quoteName;
                    ToastUtil.showLongToast(App.getContext(), "成功载入报价单");
                    QuoteEditorActivity.start(getActivity(), quotationDetail, project.measureID, project.clientName);
                    getActivity().finish();
                }

                @Override
                public void onError(String error) {
                    pb.dismiss();
                    ToastUtil.showLongToast(getActivity(), error);
                }
            });

        }
    }

    /**
     * Shows arr in the shared popup; a tap writes the label into editText and maps the position to
     * a template, with 0 giving null and position p giving templates[p - 1].
     */
    private void showList(final String[] arr, final EditText editText) {
        if (arr == null || arr.length == 0) {
            return;
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.b_popupwindow_select_list, null);
        ListView listView = (ListView) view.findViewById(R.id.list);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.b_popupwindow_operation_item, R.id.tvOperationItemName, arr);
        listView.setAdapter(arrayAdapter);
        // The item listener is set right after showing, in the same call, before any tap can be
        // handled.
        showPopupWindow(view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                editText.setText(arr[position]);
                if (position == 0) {
                    selectTemplate = null;
                } else {
                    selectTemplate = templates.get(position - 1);
                }
                pwSelectList.dismiss();
            }
        });
    }

    /**
     * Rebuilds the menu rows from operationList on every open, so entries removed earlier no
     * longer appear.
     */
    private void showOperationList(final ArrayList<Map<String, String>> operationList) {

        layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.b_popupwindow_other_room_operation_list, null);
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < operationList.size(); i++) {
            final int tempIndex = i;
            map = operationList.get(i);
            View operationView = LayoutInflater.from(getActivity()).inflate(R.layout.b_popupwindow_operation_item, null);
            final TextView operationName = (TextView) operationView.findViewById(R.id.tvOperationItemName);
            final String temp = map.get("text");
            final String type = map.get("type");
            operationName.setText(temp);
            layout.addView(operationView);
            operationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addRoomType(type, temp);
                    // Every entry except the custom one is removed after use, so each named room
                    // can be added only once while custom rooms can be added repeatedly; the
                    // captured index still matches because the popup closes after one tap and the
                    // menu is rebuilt next time.
                    if (type != DIY) {
                        otherRoomList.remove(tempIndex);
                    }
                    if (pwSelectList != null) {
                        pwSelectList.dismiss();
                    }
                }
            });
        }
        showPopupWindow(layout);
    }

    /**
     * Reuses the single popup: an existing one is dismissed and given the new content; the first
     * call creates a full-width popup that is focusable, closes on outside touches and slides in
     * with the bottom animation. While it is shown the activity window is dimmed to 0.7, and the
     * dismiss listener restores it to 1.
     */
    private void showPopupWindow(View view) {
        if (pwSelectList != null) {
            pwSelectList.dismiss();
            pwSelectList.setContentView(view);
        } else {
            pwSelectList = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            pwSelectList.setOutsideTouchable(true);
            pwSelectList.setFocusable(true);
            // A translucent black ARGB background sits behind the popup content.
            ColorDrawable dw = new ColorDrawable(0xb0000000);
            pwSelectList.setBackgroundDrawable(dw);
            pwSelectList.setAnimationStyle(R.style.AnimBottom);
        }
        // Lets the popup resize when the soft keyboard opens, for the custom room input.
        pwSelectList.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        backgroundAlpha(0.7f);
        pwSelectList.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        // Anchored to the decor view at the bottom edge, so the popup slides up from the bottom of
        // the screen.
        pwSelectList.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * EDITABLE rooms get a label and a count with plus and minus, are tracked in dynamicViews and
     * placed in a column; FIXED rooms show only a label and are not tracked, so they add nothing
     * to collectData; any other type is a custom room with a name field and count, tracked in
     * zdyViews and always placed in llDIYRoomType.
     */
    private void addRoomType(String roomType, String unit) {
        if (roomType == EDITABLE) { // 可编辑的普通分室
            final RelativeLayout v = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.b_item_normal_editable_other_room, null);
            final Holder holder = new Holder();
            holder.tvName = (TextView) v.findViewById(R.id.tvAddRoomUnit);
            // formatUnit breaks labels of four or more characters across two lines.
            holder.tvName.setText(formatUnit(unit));
            ImageView ivMinus = (ImageView) v.findViewById(R.id.ivMinus);
            ImageView ivPlus = (ImageView) v.findViewById(R.id.ivPlus);
            holder.etNum = (EditText) v.findViewById(R.id.etNum);
            dynamicViews.add(holder);

            ivMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int n = Integer.parseInt(holder.etNum.getText().toString().trim());
                    if (n > 0) {
                        n--;
                    }
                    holder.etNum.setText("" + n);
                }
            });
            ivPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int n = Integer.parseInt(holder.etNum.getText().toString().trim());
                    if (n < 30) {
                        n++;
                    }
                    holder.etNum.setText("" + n);
                }
            });

            // Added count fields get the same 0 to 30 clamp as the main ones.
            setTextWatcher(holder.etNum);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts 13 dp to pixels; at density 2.0 the top margin is 26 px.
            lp.topMargin = (int) (13 * getActivity().getResources().getDisplayMetrics().density);
            v.setLayoutParams(lp);
            addToShorterColumn(v);
        } else if (roomType == FIXED) { // 不可编辑的普通分室
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.b_item_normal_fixed_other_room, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (14 * getActivity().getResources().getDisplayMetrics().density);
            TextView tv = (TextView) v.findViewById(R.id.tvFixed);
            tv.setText(unit);
            v.setLayoutParams(lp);
            addToShorterColumn(v);
        } else { // 自定义分室
            final Holder holder = new Holder();
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.b_item_diy_other_room, null);
            holder.etNum = (EditText) v.findViewById(R.id.etNum);
            holder.etInput = (EditText) v.findViewById(R.id.etInput);
            ImageView ivMinus = (ImageView) v.findViewById(R.id.ivMinus);
            ImageView ivPlus = (ImageView) v.findViewById(R.id.ivPlus);
            zdyViews.add(holder);
            ivMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int n = Integer.parseInt(holder.etNum.getText().toString().trim());
                    if (n > 0) {
                        n--;
                    }
                    holder.etNum.setText("" + n);
                }
            });
            ivPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int n = Integer.parseInt(holder.etNum.getText().toString().trim());
                    if (n < 30) {
                        n++;
                    }
                    holder.etNum.setText("" + n);
                }
            });

            setTextWatcher(holder.etNum);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (14 * getActivity().getResources().getDisplayMetrics().density);
            v.setLayoutParams(lp);
            llDIYRoomType.addView(v);
        }
    }

    /**
     * For labels of four or more characters, inserts "\r\n" before the third character, so "ABCD"
     * becomes "AB\r\nCD"; shorter labels come back unchanged.
     */
    private String formatUnit(String unit) {
        if (!"".equals(unit) && unit.length() >= 4) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < unit.length(); i++) {
                if (i == 2) {
                    sb.append("\r\n");
                }
                sb.append(unit.charAt(i));
            }
            unit = sb.toString();
        }
        return unit;
    }

    /**
     * The first row goes to the second column without adding to its height; later rows go to the
     * first column when its running height is lower or equal, otherwise to the second. Each
     * placement adds getHeight() plus 14 dp, and a view not laid out yet reports 0, so at density
     * 2.0 the estimate then grows by 28 px.
     */
    private void addToShorterColumn(View view) {
        if (nAddCount == 0) {
            nAddCount++;
            llSecondNormalRoomType.addView(view);
        } else if (firstColumnHeight <= secondColumnHeight) {
            firstColumnHeight += view.getHeight() + 14 * getActivity().getResources().getDisplayMetrics().density;
            llFirstNormalRoomType.addView(view);
        } else {
            secondColumnHeight += view.getHeight() + 14 * getActivity().getResources().getDisplayMetrics().density;
            llSecondNormalRoomType.addView(view);
        }
    }

    /**
     * Maps a room label to its request key, and any label not matched here maps to "zdy".
     */
    private String formatParam(String str) {
        return "室".equals(str) ? "ws" : "厅".equals(str) ? "kt" : "卫".equals(str) ? "wsj" : "储物间".equals(str) ? "cwj" : "衣帽间".equals(str) ? "ymj" : "书房".equals(str) ? "sf" : "zdy";
    }

    /**
     * Sets the activity window's alpha, where 1 is fully opaque and lower values dim the window
     * behind the popup.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * Widgets of one added row: tvName is set only for editable rows, etInput only for custom
     * rows, and etNum for both.
     */
    class Holder {
        TextView tvName;
        EditText etNum;
        EditText etInput;
    }
}

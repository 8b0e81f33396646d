/*
 * Lets the user rename a quote template, edit its rooms and save it through QuoteManager. The
 * "type" extra picks the launch mode: 1 loads a base template and names it with the current date,
 * 2 loads a template by id and clears that id, and 3 edits a TemplateDetail passed in and can hand
 * it back to the caller. A room result under request 1000 and result 1001, carrying "room" and
 * "hashCode" extras as TemplateEditorSecondActivity returns them, replaces the matching room in
 * place. After a successful save, isSave makes every back path return the saved template with
 * result 1001.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.manager.BaseTemplateListener;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.b.quote.model.TemplateDetail.Room;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.TimeUtil;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONException;

public class TemplateEditorActivity extends BaseActivity {
    ImageView ivBack;
    TextView tvTitle;
    ImageView ivSave;
    ImageView ivPreview;
    ListView lvList;
    EditText etQuoteName;

    NiftyProgressBar bar;
    TemplateEditorAdapter adapter;
    String templateId;
    String note;
    TemplateDetail templateDetail;
    /**
     * Launch mode read from the "type" extra: 1, 2 or 3, or -1 when the extra is absent, in which
     * case nothing is loaded or bound.
     */
    int type;
    /**
     * Set true only by a successful save and false by a failed one; back navigation uses it to
     * decide whether to return templateDetail to the caller.
     */
    boolean isSave;

    /**
     * Mode 3 starts for a result under request 1000, so the caller receives "templateDetail" with
     * result 1001 after a save or a preview-button press.
     */
    public static void start(Activity context, TemplateDetail templateDetail, String note) {
        Intent starter = new Intent(context, TemplateEditorActivity.class);
        starter.putExtra("templateDetail", templateDetail);
        starter.putExtra("note", note);
        starter.putExtra("type", 3);
        context.startActivityForResult(starter, 1000);
    }

    /**
     * Mode 2 uses plain startActivity, so no result reaches the caller; the template is fetched by
     * id in initData.
     */
    public static void start(Activity context, String templateId, String note) {
        Intent starter = new Intent(context, TemplateEditorActivity.class);
        starter.putExtra("templateId", templateId);
        starter.putExtra("note", note);
        starter.putExtra("type", 2);
        context.startActivity(starter);
    }


    /**
     * Mode 1 passes an empty note, and initData fetches a base template.
     */
    public static void start(Activity context) {
        Intent starter = new Intent(context, TemplateEditorActivity.class);
        starter.putExtra("type", 1);
        starter.putExtra("note", "");
        context.startActivity(starter);
    }


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_activity_template_editor);
        initWidget();
        initData();
        initListener();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebuilds the room list in its original order, swapping in the edited room wherever
        // hashCode() equals the value the room editor was started with. For example, rooms [A, B,
        // C] with B matching become [A, B', C]. A null room or a hashCode of -1 leaves the list
        // untouched.
        if (requestCode == 1000 && resultCode == 1001 && data != null) {
            Room room = (Room) data.getSerializableExtra("room");
            final int hashCode = data.getIntExtra("hashCode", -1);
            if (room != null && hashCode != -1) {
                ArrayList<Room> rooms = new ArrayList<>();
                for (Room info : templateDetail.rooms) {
                    if (info.hashCode() == hashCode) {
                        rooms.add(room);
                    } else {
                        rooms.add(info);
                    }
                }
                templateDetail.rooms = rooms;
                adapter.setList(templateDetail.rooms);
            }
        }
    }

    @Override public void onBackPressed() {
        back(isSave);
    }

    @Override public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivSave = (ImageView) findViewById(R.id.ivSave);
        ivPreview = (ImageView) findViewById(R.id.ivPreview);
        lvList = (ListView) findViewById(R.id.lvList);
        etQuoteName = (EditText) findViewById(R.id.etQuoteName);

        // One progress bar is shared by the initial load and by saving; each callback dismisses it
        // only when it is still showing.
        bar = NiftyProgressBar.newInstance(this).withMessage("正在加载...");
    }

    /**
     * 初试化监听事件
     */
    @Override public void initListener() {
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Nothing happens until templateDetail exists, so a click before loading finishes,
                // or after loading fails, is ignored.
                if (templateDetail != null) {
                    // Mode 3 always asks before overwriting. A template with an empty id, which is
                    // how mode 2 leaves it, saves without asking. Any other template asks first.
                    if (type == 3) {
                        NiftyDialog.newInstance(TemplateEditorActivity.this)
                                .withMessage("是否保存并覆盖原报价模板？")
                                .withBtnOkClick(new View.OnClickListener() {
                                    @Override public void onClick(View v) {
                                        saveTemplate();
                                    }
                                })
                                .show();
                    } else if (templateDetail != null && TextUtils.isEmpty(templateDetail.template.id)) {
                        saveTemplate();
                    } else {
                        NiftyDialog.newInstance(TemplateEditorActivity.this)
                                .withMessage("是否保存并覆盖报价模板？")
                                .withBtnOkClick(new View.OnClickListener() {
                                    @Override public void onClick(View v) {
                                        saveTemplate();
                                    }
                                })
                                .show();
                    }
                }
            }
        });

        ivPreview.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Modes 1 and 2 open the preview. Mode 3 instead returns the current template to
                // the caller at once, as if it had been saved.
                if (type == 1) {
                    TemplatePreviewActivity.start(TemplateEditorActivity.this, templateDetail);
                } else if (type == 2) {
                    TemplatePreviewActivity.start(TemplateEditorActivity.this, templateDetail);
                } else if (type == 3) {
                    back(true);
                }
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Hides the keyboard before leaving so it does not stay open over the previous
                // screen.
                AndroidUtil.hideSoftInput(TemplateEditorActivity.this);
                back(isSave);
            }
        });

        // Tapping the name field moves the cursor to the end of the text and shows the keyboard.
        etQuoteName.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Editable eText = etQuoteName.getText();
                if (eText != null) {
                    Selection.setSelection(eText, eText.length());
                }
                AndroidUtil.showSoftInput(TemplateEditorActivity.this, etQuoteName);
            }
        });

    }

    /**
     * The parameter shadows the field. When it is true, the template goes back in the
     * "templateDetail" extra under result 1001. When it is false, the activity finishes without
     * setting a result, so the caller sees Android's default RESULT_CANCELED.
     */
    private void back(boolean isSave) {
        if (isSave) {
            Intent intent = new Intent();
            intent.putExtra("templateDetail", templateDetail);
            setResult(1001, intent);
            finish();
        } else {
            finish();
        }
    }


    private void saveTemplate() {
        bar.show();
        // The name is trimmed before it is sent. The id, note and rooms come from the current
        // state, so a mode-2 copy sends an empty id.
        String name = etQuoteName.getText().toString().trim();
        try {
            QuoteManager.getInstance()
                    .saveTemplate(templateDetail.template.id, note, name, templateDetail.rooms,
                            new SimpleListener<TemplateDetail>() {
                                // The parameter shadows the field, hence the explicit
                                // TemplateEditorActivity.this. The template returned by the save
                                // replaces the local one, and rebinding shows its rooms and name.
                                @Override public void onFinish(TemplateDetail templateDetail) {
                                    ToastUtil.showLongToast(TemplateEditorActivity.this, "模板保存成功");
                                    // The isFinishing check avoids dismissing the dialog of an
                                    // activity that is already closing.
                                    if (!isFinishing() && bar != null && bar.isShowing()) {
                                        bar.dismiss();
                                    }
                                    TemplateEditorActivity.this.templateDetail = templateDetail;
                                    TemplateEditorActivity.this.isSave = true;
                                    bindData();
                                }

                                @Override public void onError(String message) {
                                    ToastUtil.showLongToast(TemplateEditorActivity.this, message);
                                    if (!isFinishing() && bar != null && bar.isShowing()) {
                                        bar.dismiss();
                                    }
                                    TemplateEditorActivity.this.isSave = false;
                                }
                            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only mode 3 supplies "templateDetail" and only mode 2 supplies "templateId", so the other
     * field stays null in each mode.
     */
    @Override public void initData() {
        templateDetail = (TemplateDetail) getIntent().getSerializableExtra("templateDetail");
        templateId = getIntent().getStringExtra("templateId");
        note = getIntent().getStringExtra("note");
        type = getIntent().getIntExtra("type", -1);
        adapter = new TemplateEditorAdapter(this);
        lvList.setAdapter(adapter);

        if (type == 1) {
            tvTitle.setText("模板编辑");
            bar.show();
            QuoteManager.getInstance().getBase(new BaseTemplateListener() {
                @Override public void onFinish(TemplateDetail detail, String note) {
                    if (!isFinishing() && bar != null && bar.isShowing()) {
                        bar.dismiss();
                    }
                    TemplateEditorActivity.this.templateDetail = detail;
                    // Gives a new base template a default name: the fixed prefix followed by the
                    // current date from TimeUtil.
                    templateDetail.template.name = "我的报价模板-" + TimeUtil.getCurrentDateWithoutTime();
                    bindData();
                }

                @Override public void onError(String message) {
                    if (!isFinishing() && bar != null && bar.isShowing()) {
                        bar.dismiss();
                    }
                    ToastUtil.showLongToast(TemplateEditorActivity.this, message);
                }
            });
        } else if (type == 2) {
            bar.show();
            tvTitle.setText("模板副本编辑");
            QuoteManager.getInstance().getTemplateDetail(templateId, new SimpleListener<TemplateDetail>() {
                @Override public void onFinish(TemplateDetail templateDetail) {
                    if (!isFinishing() && bar != null && bar.isShowing()) {
                        bar.dismiss();
                    }
                    TemplateEditorActivity.this.templateDetail = templateDetail;
                    // Clearing the id makes the save button take its empty-id branch, which saves
                    // with no confirmation and does not send the source template's id.
                    TemplateEditorActivity.this.templateDetail.template.id = "";
                    TemplateEditorActivity.this.templateId = "";
                    bindData();
                }

                @Override public void onError(String message) {
                    if (!isFinishing() && bar != null && bar.isShowing()) {
                        bar.dismiss();
                    }
                    ToastUtil.showLongToast(TemplateEditorActivity.this, message);

                }
            });
        } else if (type == 3) {
            // Mode 3 already holds its data from the intent, so it binds straight away and needs
            // no progress bar.
            bindData();
        }

    }

    /**
     * Requires templateDetail and its template to be non-null, which holds only after a load
     * succeeds or a mode-3 launch.
     */
    private void bindData() {
        adapter.setList(templateDetail.rooms);
        etQuoteName.setText(templateDetail.template.name);
    }


}

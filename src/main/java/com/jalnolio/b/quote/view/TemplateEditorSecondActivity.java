/*
 * Edits the item list of one room. It shows the items, offers a choose mode in which items can be
 * ticked and deleted, and adds or updates items through AddSecondLevelQuoteItemActivity. The room
 * arrives together with the hashCode it had at launch. Both back paths return the edited room and
 * that launch-time hashCode with result 1001, so the caller matches the room by a value computed
 * before any edits. The adapter reports tick changes through ItemStateChangeListener, so the
 * delete button is enabled only while at least one item is ticked.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.model.TemplateDetail.Room;
import com.jalnolio.b.quote.model.TemplateDetail.RoomItem;
import com.jalnolio.common.view.BaseActivity;

import java.util.ArrayList;

public class TemplateEditorSecondActivity extends BaseActivity {
    ImageView ivBack;
    TextView tvTitle;
    ImageView ivAdd;
    ImageView ivEditor;
    ListView lvList;
    Room room;
    TemplateEditorSecondAdapter adapter;
    ImageView ivLine;
    Button btnDelete;
    LinearLayout llEditor;
    Button btnCancel;
    /**
     * The room's hashCode() as computed by start before the room was put into the intent, or -1 if
     * the extra is missing.
     */
    int hashCode;

    /**
     * The room must be non-null because its hashCode() is called here.
     */
    public static void start(Activity context, Room room) {
        Intent starter = new Intent(context, TemplateEditorSecondActivity.class);
        starter.putExtra("room", room);
        starter.putExtra("hashCode", room.hashCode());
        context.startActivityForResult(starter, 1000);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_activity_template_sencond_editor);
        initWidget();
        initData();
        initListener();
    }

    @Override public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivAdd = (ImageView) findViewById(R.id.ivAdd);
        ivEditor = (ImageView) findViewById(R.id.ivEditor);
        lvList = (ListView) findViewById(R.id.lvList);
        ivLine = (ImageView) findViewById(R.id.ivLine);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        llEditor = (LinearLayout) findViewById(R.id.llEditor);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Merges a returned "item": an existing item with the same id is replaced in place, and an
        // unknown id is appended. For example, ids [1, 2] plus a returned id 2 stay [1, 2'], while
        // a returned id 3 gives [1, 2, 3]. Every existing item needs a non-null id because equals
        // is called on it.
        if (requestCode == 1000 && resultCode == 1001 && data != null) {
            final RoomItem item = (RoomItem) data.getSerializableExtra("item");
            if (item != null) {
                boolean have = false;
                ArrayList<RoomItem> items = new ArrayList<>();
                for (RoomItem roomItem : room.items) {
                    if (roomItem.id.equals(item.id)) {
                        items.add(item);
                        have = true;
                    } else {
                        items.add(roomItem);
                    }
                }
                if (!have) {
                    items.add(item);
                }
                room.items = items;
                // Re-checks the edit button so it appears once the first item has been added.
                showEditor();
                adapter.setList(room.items);
            }
        }
    }

    @Override public void onBackPressed() {
        back();
    }

    /**
     * Always answers with result 1001, even when nothing changed.
     */
    private void back() {
        Intent intent = new Intent();
        intent.putExtra("room", room);
        intent.putExtra("hashCode", hashCode);
        setResult(1001, intent);
        finish();
    }

    @Override public void initListener() {
        ivEditor.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Enters choose mode by showing the delete/cancel bar and hiding the edit button.
                // Ticks stay on the items after a cancel, so the delete button may start out
                // enabled.
                adapter.setIsChooseModel(true);
                llEditor.setVisibility(View.VISIBLE);
                ivLine.setVisibility(View.VISIBLE);
                ivEditor.setVisibility(View.GONE);
                boolean hasItemChosen = false;
                for (RoomItem r : room.items) {
                    if (r.isChoose) {
                        hasItemChosen = true;
                        break;
                    }
                }
                if (hasItemChosen) {
                    btnDelete.setBackgroundResource(R.drawable.b_red_btn_selector);
                    btnDelete.setEnabled(true);
                } else {
                    btnDelete.setBackgroundResource(R.drawable.b_red_btn_no_click_shape);
                    btnDelete.setEnabled(false);
                }
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                back();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Keeps only the unticked items, leaves choose mode, and then hides the edit
                // button if the room is now empty.
                ArrayList<RoomItem> temp = new ArrayList<>();
                for (RoomItem item : room.items) {
                    if (!item.isChoose) {
                        temp.add(item);
                    }
                }
                room.items = temp;
                adapter.setIsChooseModel(false);
                adapter.setList(room.items);
                llEditor.setVisibility(View.GONE);
                ivLine.setVisibility(View.GONE);
                ivEditor.setVisibility(View.VISIBLE);
                showEditor();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Leaves choose mode without clearing any isChoose flags.
                adapter.setIsChooseModel(false);
                llEditor.setVisibility(View.GONE);
                ivLine.setVisibility(View.GONE);
                ivEditor.setVisibility(View.VISIBLE);
            }
        });

        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A null item opens the screen for a new item. Its result is appended in
                // onActivityResult because its id matches no existing item.
                AddSecondLevelQuoteItemActivity.start(TemplateEditorSecondActivity.this, null);
            }
        });
        // Called by the adapter after each tick toggle. It applies the same delete-button check as
        // entering choose mode.
        adapter.setListener(new ItemStateChangeListener() {
            @Override public void onStateChanged() {
                boolean hasItemChosen = false;
                for (RoomItem r : room.items) {
                    if (r.isChoose) {
                        hasItemChosen = true;
                        break;
                    }
                }
                if (hasItemChosen) {
                    btnDelete.setBackgroundResource(R.drawable.b_red_btn_selector);
                    btnDelete.setEnabled(true);
                } else {
                    btnDelete.setBackgroundResource(R.drawable.b_red_btn_no_click_shape);
                    btnDelete.setEnabled(false);
                }
            }
        });

    }

    @Override public void initData() {
        room = (Room) getIntent().getSerializableExtra("room");
        hashCode = getIntent().getIntExtra("hashCode", -1);
        adapter = new TemplateEditorSecondAdapter(this);
        lvList.setAdapter(adapter);
        adapter.setList(room.items);
        tvTitle.setText(room.name);
        showEditor();
    }

    /**
     * INVISIBLE rather than GONE keeps the edit button's space in the layout when the room has no
     * items or no item list.
     */
    private void showEditor() {
        if (room == null || room.items == null || room.items.size() <= 0) {
            ivEditor.setVisibility(View.INVISIBLE);
        } else {
            ivEditor.setVisibility(View.VISIBLE);
        }
    }


    public interface ItemStateChangeListener {
        void onStateChanged();
    }
}

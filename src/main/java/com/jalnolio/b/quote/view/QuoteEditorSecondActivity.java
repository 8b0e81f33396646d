/*
 * Edits the item list of one room, which arrives as a serializable intent extra together with the
 * hash code of the caller's Room object. Items are added or edited in AddQuoteItemActivity, and
 * the returned item is merged into room.items by id. A select-and-delete mode removes every
 * flagged item. After each change the budget text is recomputed from the room. Leaving the screen
 * by system back or by the back icon returns the edited room and the original hash with result
 * code 1001. onCreate must run initWidget, then initData, then initListener, because initListener
 * uses the adapter that initData creates.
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
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.common.view.BaseActivity;

import java.util.ArrayList;

public class QuoteEditorSecondActivity extends BaseActivity {
    TextView tvTitle, tvBudget;
    ImageView ivBack, ivAdd, ivEditor, ivLine;
    LinearLayout llEditor, llBudget;
    ListView lvList;
    Button btnDelete, btnCancel;
    QuotationDetail.Room room;
    QuoteEditorSecondAdapter adapter;
    /**
     * The caller's hash of its own Room, passed through unchanged so the caller can match the
     * returned copy to its original; it is -1 when the extra is missing.
     */
    int hashCode;

    /**
     * The hash is taken from the caller's object before serialization into the intent, so it
     * belongs to the caller's instance and not to the copy this screen edits.
     */
    public static void start(Activity context, QuotationDetail.Room room) {
        Intent starter = new Intent(context, QuoteEditorSecondActivity.class);
        starter.putExtra("room", room);
        starter.putExtra("hashCode", room.hashCode());
        context.startActivityForResult(starter, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_activity_quote_sencond_editor);
        initWidget();
        initData();
        initListener();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    private void back() {
        Intent intent = new Intent();
        intent.putExtra("room", room);
        intent.putExtra("hashCode", hashCode);
        // Result code 1001 and the extras "room" and "hashCode" form the contract the caller
        // reads.
        setResult(1001, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1000 with result 1001 and a non-null "item" extra changes the room; any
        // other result leaves it as it was.
        if (requestCode == 1000) {
            if (resultCode == 1001) {
                if (data != null) {
                    QuotationDetail.RoomItem item = (QuotationDetail.RoomItem) data.getSerializableExtra("item");
                    if (item != null) {
                        boolean have = false;
                        // Builds a new list in which an item whose id equals the returned id is
                        // replaced in place, and the returned item is appended when no id matches.
                        // For example, [a, b, c] with an edited b' gives [a, b', c], and a new d
                        // gives [a, b, c, d]; existing items need non-null ids for equals.
                        ArrayList<QuotationDetail.RoomItem> items = new ArrayList<>();
                        for (QuotationDetail.RoomItem roomItem : room.items) {
                            if (roomItem.id.equals(item.id)) {
                                items.add(item);
                                have = true;
                            } else {
                                items.add(roomItem);
                            }
                        }
                        if (!have)
                            items.add(item);
                        room.items = items;
                        // Refreshes the list and budget, then showEditor, because the list may
                        // have gone from empty to non-empty.
                        adapter.setList(room.items);
                        tvBudget.setText(room.getTotalPrice() + "");
                        showEditor();
                    }
                }
            }
        }
    }


    @Override
    public void initWidget() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivAdd = (ImageView) findViewById(R.id.ivAdd);
        ivEditor = (ImageView) findViewById(R.id.ivEditor);
        lvList = (ListView) findViewById(R.id.lvList);
        ivLine = (ImageView) findViewById(R.id.ivLine);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        llEditor = (LinearLayout) findViewById(R.id.llEditor);
        llBudget = (LinearLayout) findViewById(R.id.llBudget);
        tvBudget = (TextView) findViewById(R.id.tvBudget);
    }

    @Override
    public void initListener() {
        // Entering choose mode sets the delete button from flags already on the items, because
        // isChoose stays on each item after cancel.
        ivEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setIsChooseModel(true);
                llEditor.setVisibility(View.VISIBLE);
                ivLine.setVisibility(View.VISIBLE);
                ivEditor.setVisibility(View.GONE);
                boolean hasItemChosen = false;
                for (QuotationDetail.RoomItem r : room.items) {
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
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps only unflagged items in a new list; with four items of which two are
                // flagged, two remain and the budget is recomputed from them.
                ArrayList<QuotationDetail.RoomItem> temp = new ArrayList<QuotationDetail.RoomItem>();
                for (QuotationDetail.RoomItem item : room.items) {
                    if (!item.isChoose)
                        temp.add(item);
                }
                room.items = temp;
                adapter.setIsChooseModel(false);
                adapter.setList(room.items);
                tvBudget.setText(room.getTotalPrice() + "");
                llEditor.setVisibility(View.GONE);
                ivLine.setVisibility(View.GONE);
                // ivEditor is left hidden here; showEditor shows it again only when items remain.
                showEditor();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the items' isChoose flags untouched, so the same items are still
                // selected the next time choose mode opens.
                adapter.setIsChooseModel(false);
                llEditor.setVisibility(View.GONE);
                ivLine.setVisibility(View.GONE);
                ivEditor.setVisibility(View.VISIBLE);
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null item asks AddQuoteItemActivity for a new item, while the adapter passes
                // an existing item for editing; both results arrive in onActivityResult.
                AddQuoteItemActivity.start(QuoteEditorSecondActivity.this, null);
            }
        });
        // Called by the adapter after every toggle; it repeats the scan from the edit-icon
        // handler, enabling delete only while at least one item is flagged.
        adapter.setListener(new ItemStateChangeListener() {
            @Override
            public void onStateChanged() {
                boolean hasItemChosen = false;
                for (QuotationDetail.RoomItem r : room.items) {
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

    @Override
    public void initData() {
        // The room is read from the intent, so this screen edits its own deserialized copy until
        // back() returns it.
        room = (QuotationDetail.Room) getIntent().getSerializableExtra("room");
        hashCode = getIntent().getIntExtra("hashCode", -1);
        adapter = new QuoteEditorSecondAdapter(this);
        lvList.setAdapter(adapter);
        adapter.setList(room.items);
        tvTitle.setText(room.name);
        tvBudget.setText(room.getTotalPrice() + "");
        showEditor();
    }


    /**
     * Implemented here for QuoteEditorSecondAdapter, which calls it after each selection toggle.
     */
    public interface ItemStateChangeListener {
        void onStateChanged();
    }

    /**
     * The edit icon is shown only when the room has at least one item; INVISIBLE keeps its layout
     * space for when it reappears.
     */
    private void showEditor() {
        if (room != null) {
            if (room.items != null && room.items.size() > 0) {
                ivEditor.setVisibility(View.VISIBLE);
            } else
                ivEditor.setVisibility(View.INVISIBLE);
        } else
            ivEditor.setVisibility(View.INVISIBLE);

    }
}

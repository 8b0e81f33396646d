/*
 * Lets the user edit a quotation as a list of rooms, then save it, submit it or preview it. The
 * screen is opened in one of two ways: with a quotation id, in which case the detail is loaded
 * through QuoteManager, or with a QuotationDetail passed in the Intent. Every edit and every
 * server reply replaces or changes the shared quotationDetail and then calls bindData, which sorts
 * the rooms and pushes them into QuoteEditorAdapter. onCreate must call initWidget, then initData,
 * then initListener, because each step uses what the step before it created.
 */
package com.jalnolio.b.quote.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.HouseType;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.b.quote.model.RoomType;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.hive.util.AndroidUtil;
import com.jalnolio.hive.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

/**
 * Also acts as the OnAddRoomListener for AddRoomFragment, so a room picked there comes back
 * through onFinish(RoomType).
 */
public class QuoteEditorActivity extends BaseActivity implements
        AddRoomFragment.OnAddRoomListener
{
    ImageView ivBack;
    TextView tvTitle;
    ImageView ivMenu;
    ImageView ivEditor;
    ListView lvList;
    TextView tvMenuSend;
    TextView tvMenuPreview;
    TextView tvMenuSave;
    TextView tvMenuAdd;
    LinearLayout llMenu;
    LinearLayout llBudget;
    ImageView ivLine;
    LinearLayout llEditor;
    Button btnCancel;
    Button btnDelete;
    TextView tvHeaderName;
    TextView tvHeaderCost;

    TextView tvName;
    TextView tvCost;
    EditText etQuoteName;

    View budgetHeader;
    View editorHeader;

    NiftyProgressBar bar;

    /**
     * Any value other than 1 takes the passed-detail path. initData reads this with a default of
     * -1 when the extra is missing.
     */
    private int type; //1 按ID加载报价单，2 使用传入的报价详情
    /**
     * Stays null for a type 2 launch until the first save or submit returns. While it is empty, a
     * save runs without the overwrite prompt.
     */
    private String quoteId;
    private String orderID;
    private String clientName;
    /**
     * The single source of truth for the rooms shown. Many handlers dereference it directly, so
     * they rely on it having been set by the Intent or by the load.
     */
    private QuotationDetail quotationDetail;

    QuoteEditorAdapter adapter;

    /**
     * Set on the adapter. When it fires, the activity checks again whether any room is chosen and
     * enables or disables the delete button to match.
     */
    public interface ItemStateChangeListener
    {
        void onStateChanged();
    }

    /**
     * Launches the load-by-id mode (type 1). No detail or client name is passed; both come from
     * the server response.
     */
    public static void start(Context context, String quoteId, String orderID)
    {
        Intent starter = new Intent(context, QuoteEditorActivity.class);
        starter.putExtra("quoteId", quoteId);
        starter.putExtra("orderID", orderID);
        starter.putExtra("type", 1);
        context.startActivity(starter);
    }

    /**
     * Launches the passed-detail mode (type 2). The detail travels as a Serializable extra and
     * quoteId is left unset.
     */
    public static void start(Context context, QuotationDetail quotationDetail, String orderID, String clientName)
    {
        Intent starter = new Intent(context, QuoteEditorActivity.class);
        starter.putExtra("quotationDetail", quotationDetail);
        starter.putExtra("orderID", orderID);
        starter.putExtra("clientName", clientName);
        starter.putExtra("type", 2);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b_activity_quote_editor);

        initWidget();

        initData();

        initListener();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this one request/result code pair is handled. The edited room comes back with the
        // hashCode of the room it replaces.
        if (requestCode == 1000 && resultCode == 1001 && data != null)
        {
            QuotationDetail.Room room = (QuotationDetail.Room) data.getSerializableExtra("room");
            int hashCode = data.getIntExtra("hashCode", -1);
            if (room != null && hashCode != -1)
            {
                // Builds a new list instead of changing the old one, keeping the original order.
                // Every room whose hashCode equals the returned value is swapped for the edited
                // room. If nothing matches, the list ends up the same as before.
                ArrayList<QuotationDetail.Room> rooms = new ArrayList<>();
                for (QuotationDetail.Room info : quotationDetail.rooms)
                {
                    if (info.hashCode() == hashCode)
                    {
                        //替换
                        rooms.add(room);
                    } else
                    {
                        //添加
                        rooms.add(info);
                    }
                }
                quotationDetail.rooms = rooms;

                bindData();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Closes in priority order: first any added fragment such as the add-room screen, then the
        // open menu, and only then the activity itself.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            popBackStack();
        } else if (llMenu.getVisibility() == View.VISIBLE)
        {
            llMenu.setVisibility(View.GONE);
        } else
        {
            finish();
        }
    }

    @Override
    public void initWidget()
    {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivMenu = (ImageView) findViewById(R.id.ivMenu);
        ivEditor = (ImageView) findViewById(R.id.ivEditor);
        lvList = (ListView) findViewById(R.id.lvList);
        tvMenuSend = (TextView) findViewById(R.id.tvMenuSend);
        tvMenuPreview = (TextView) findViewById(R.id.tvMenuPreview);
        tvMenuSave = (TextView) findViewById(R.id.tvMenuSave);
        tvMenuAdd = (TextView) findViewById(R.id.tvMenuAdd);
        llMenu = (LinearLayout) findViewById(R.id.llMenu);
        llBudget = (LinearLayout) findViewById(R.id.llBudget);
        ivLine = (ImageView) findViewById(R.id.ivLine);
        llEditor = (LinearLayout) findViewById(R.id.llEditor);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        tvHeaderName = (TextView) findViewById(R.id.tvName);
        tvHeaderCost = (TextView) findViewById(R.id.tvCost);

        // Both headers are inflated with no parent and added before initData calls setAdapter,
        // because older ListView versions reject header views added after an adapter is set.
        budgetHeader = getLayoutInflater().inflate(R.layout.b_view_budget_header, null);
        tvName = (TextView) budgetHeader.findViewById(R.id.tvName);
        tvCost = (TextView) budgetHeader.findViewById(R.id.tvCost);

        editorHeader = getLayoutInflater().inflate(R.layout.b_view_quote_name_editor_header, null);
        etQuoteName = (EditText) editorHeader.findViewById(R.id.etQuoteName);

        // The add order fixes the positions: the name editor header is item 0 and the budget
        // header is item 1. The scroll listener relies on these positions.
        lvList.addHeaderView(editorHeader);
        lvList.addHeaderView(budgetHeader);

        // llBudget is a pinned copy of the budget header. It starts hidden and is shown only after
        // the in-list header has scrolled to the top.
        llBudget.setVisibility(View.GONE);
        bar = NiftyProgressBar.newInstance(this).withMessage("正在加载...");
    }

    @Override
    public void initListener()
    {
        ivBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AndroidUtil.hideSoftInput(QuoteEditorActivity.this);
                finish();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //删除功能
                ArrayList<QuotationDetail.Room> temp = new ArrayList<>();
                // Keeps only the rooms that are not marked chosen, into a new list. The delete
                // button is only enabled while at least one room is chosen.
                for (QuotationDetail.Room room : quotationDetail.rooms)
                {
                    if (!room.isChoose)
                    {
                        temp.add(room);
                    }
                }
                quotationDetail.rooms = temp;

                // Both the in-list and the pinned cost views must be updated, because this path
                // refreshes the adapter directly instead of going through bindData.
                tvCost.setText("" + quotationDetail.getTotalPrice());
                tvHeaderCost.setText("" + quotationDetail.getTotalPrice());
                adapter.setIsChooseModel(false);
                adapter.setList(quotationDetail.rooms);
                llEditor.setVisibility(View.GONE);
                ivLine.setVisibility(View.GONE);

                // Shows the edit icon again only if rooms remain. If everything was deleted, the
                // icon becomes invisible.
                showEditor();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaves the rooms' isChoose flags as they are. The next time edit mode is
                // entered, the delete button state is worked out from those flags.
                adapter.setIsChooseModel(false);
                llEditor.setVisibility(View.GONE);
                ivLine.setVisibility(View.GONE);
                ivEditor.setVisibility(View.VISIBLE);
            }
        });

        ivMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (llMenu.getVisibility() == View.VISIBLE)
                {
                    llMenu.setVisibility(View.GONE);
                } else
                {
                    llMenu.setVisibility(View.VISIBLE);
                }
            }
        });

        // A tap on the menu overlay itself lands here while it is visible, so tapping outside the
        // menu items closes it.
        llMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (llMenu.getVisibility() == View.VISIBLE)
                {
                    llMenu.setVisibility(View.GONE);
                } else
                {
                    llMenu.setVisibility(View.VISIBLE);
                }
            }
        });

        ivEditor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                adapter.setIsChooseModel(true);
                llEditor.setVisibility(View.VISIBLE);
                ivLine.setVisibility(View.VISIBLE);
                ivEditor.setVisibility(View.GONE);

                // Rooms may still carry isChoose from an earlier, cancelled selection. The delete
                // button therefore starts enabled if any room is already chosen.
                boolean hasItemChosen = false;
                for (QuotationDetail.Room room : quotationDetail.rooms)
                {
                    if (room.isChoose)
                    {
                        hasItemChosen = true;
                        break;
                    }
                }

                if (hasItemChosen)
                {
                    btnDelete.setBackgroundResource(R.drawable.b_red_btn_selector);
                    btnDelete.setEnabled(true);
                } else
                {
                    btnDelete.setBackgroundResource(R.drawable.b_red_btn_no_click_shape);
                    btnDelete.setEnabled(false);
                }

            }
        });

        tvMenuSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                llMenu.setVisibility(View.GONE);

                String msg = "确认将该报价单提交业主？";
                boolean haveZeroItem = false;
                // An empty or missing room list never reaches the dialog; a toast is shown
                // instead.
                if (quotationDetail != null && quotationDetail.rooms != null && quotationDetail.rooms.size() > 0)
                {
                    // Stops at the first zero-priced room or item. For example, a room totalling
                    // 500 whose items are 200, 0 and 300 sets the flag at the second item, and the
                    // dialog then shows the zero-price warning text.
                    for (QuotationDetail.Room room : quotationDetail.rooms)
                    {
                        if (room.getTotalPrice() == 0)
                        {
                            haveZeroItem = true;
                            break;
                        }
                        if (room.items != null)
                        {
                            for (QuotationDetail.RoomItem item : room.items)
                            {
                                if (item.getPrice() == 0)
                                {
                                    haveZeroItem = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (haveZeroItem)
                    {
                        msg = "报价单中存在报价为零的项目，您确定提交业主？";
                    }

                    NiftyDialog.newInstance(QuoteEditorActivity.this)
                            .withMessage(msg)
                            .withBtnOkClick(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    bar.show();

                                    // The name is read when OK is pressed, not when the menu is
                                    // opened, so any edits made in between are sent.
                                    String name = etQuoteName.getText().toString().trim();

                                    try
                                    {
                                        QuoteManager.getInstance().commitQuotation(quoteId, orderID, name, quotationDetail.rooms, new SimpleListener<QuotationDetail>()
                                        {
                                            @Override
                                            public void onFinish(QuotationDetail quotationDetail)
                                            {
                                                // The returned detail and id are stored, and the
                                                // view rebuilt, only while the activity is still
                                                // active and the progress bar is showing. Once
                                                // quoteId is set, a later save goes through the
                                                // overwrite prompt.
                                                if (!isFinishing() && bar != null && bar.isShowing())
                                                {
                                                    bar.dismiss();
                                                    ToastUtil.showLongToast(QuoteEditorActivity.this, "提交业主成功");

                                                    QuoteEditorActivity.this.quotationDetail = quotationDetail;
                                                    QuoteEditorActivity.this.quoteId = quotationDetail.quotation.id;

                                                    // 重置未签约列表的刷新时间
                                                    CC.resetUnsignedRefreshTime();
                                                    bindData();
                                                }
                                            }

                                            @Override
                                            public void onError(String message)
                                            {
                                                if (!isFinishing() && bar != null && bar.isShowing())
                                                {
                                                    bar.dismiss();
                                                    ToastUtil.showLongToast(QuoteEditorActivity.this, message);
                                                }
                                            }
                                        });
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                        // A failure while building the request only hides the
                                        // progress bar. No message is shown.
                                        if (!isFinishing() && bar != null && bar.isShowing())
                                        {
                                            bar.dismiss();
                                        }
                                    }
                                }
                            }).show();

                } else
                {
                    // 空列表不提交
                    ToastUtil.showLongToast(QuoteEditorActivity.this, "报价单为空，不能提交业主");
                }
            }
        });

        tvMenuPreview.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                llMenu.setVisibility(View.GONE);

                // Preview gets the current in-memory detail, including changes that have not been
                // saved, and opens in the edit state.
                if (quotationDetail != null)
                {
                    QuotePreviewActivity.start(QuoteEditorActivity.this, quotationDetail, orderID, QuotePreviewActivity.STATE_EDIT, clientName);
                }
            }
        });

        tvMenuSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                llMenu.setVisibility(View.GONE);

                if (quotationDetail != null && quotationDetail.rooms != null && quotationDetail.rooms.size() > 0)
                {
                    // An empty id means nothing has been stored on the server yet, so the save
                    // runs without asking. An existing id asks first, because the save replaces
                    // that quotation.
                    if (TextUtils.isEmpty(quoteId))
                    {
                        saveQuotation();
                    } else
                    {
                        NiftyDialog.newInstance(QuoteEditorActivity.this)
                                .withMessage("是否保存并覆盖原报价单？")
                                .withBtnOkClick(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        saveQuotation();
                                    }
                                }).show();
                    }
                } else
                {
                    ToastUtil.showLongToast(QuoteEditorActivity.this, "报价单为空，不能进行保存");
                }

            }
        });

        tvMenuAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                llMenu.setVisibility(View.GONE);
                if (quotationDetail != null)
                {
                    // The fragment gets the current detail. Its choice returns through
                    // onFinish(RoomType), and Back pops it before anything else.
                    addFragment(android.R.id.content,
                            AddRoomFragment.newInstance(quotationDetail),
                            true);
                }
            }
        });

        lvList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Position 1 at the top means the name editor has scrolled away, so the pinned
                // budget bar takes over. Position 0 hides it again. Larger positions leave it as
                // it is.
                if (firstVisibleItem == 1)
                {
                    llBudget.setVisibility(View.VISIBLE);
                }
                if (firstVisibleItem == 0)
                {
                    llBudget.setVisibility(View.GONE);
                }
            }
        });

        etQuoteName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Moves the cursor to the end of the current name before opening the keyboard, so
                // typing appends to it.
                etQuoteName.setFocusable(true);
                Editable eText = etQuoteName.getText();
                if (eText != null)
                {
                    Selection.setSelection(eText, eText.length());
                }
                AndroidUtil.showSoftInput(QuoteEditorActivity.this, etQuoteName);
            }
        });

        // Written in the same way as the edit-icon check so that the delete button follows each
        // change to a room's selection.
        adapter.setListener(new ItemStateChangeListener()
        {
            @Override
            public void onStateChanged()
            {
                boolean hasItemChosen = false;
                for (QuotationDetail.Room room : quotationDetail.rooms)
                {
                    if (room.isChoose)
                    {
                        hasItemChosen = true;
                        break;
                    }
                }

                if (hasItemChosen)
                {
                    btnDelete.setBackgroundResource(R.drawable.b_red_btn_selector);
                    btnDelete.setEnabled(true);
                } else
                {
                    btnDelete.setBackgroundResource(R.drawable.b_red_btn_no_click_shape);
                    btnDelete.setEnabled(false);
                }
            }
        });
    }

    /**
     * Sends the current rooms and trimmed name under quoteId and orderID. The reply becomes the
     * new quotationDetail and quoteId.
     */
    private void saveQuotation()
    {
        bar.show();
        String name = etQuoteName.getText().toString().trim();

        try
        {
            QuoteManager.getInstance().saveQuotation(quoteId, orderID, name, quotationDetail.rooms, new SimpleListener<QuotationDetail>()
            {
                @Override
                public void onFinish(QuotationDetail quotationDetail)
                {
                    // Only the progress bar and the toast depend on the activity still being
                    // active. The returned detail and id below are stored in either case.
                    if (!isFinishing() && bar != null && bar.isShowing())
                    {
                        bar.dismiss();
                        ToastUtil.showLongToast(QuoteEditorActivity.this, "保存成功");
                    }

                    QuoteEditorActivity.this.quotationDetail = quotationDetail;
                    QuoteEditorActivity.this.quoteId = quotationDetail.quotation.id;

                    // 重置未签约列表的刷新时间
                    CC.resetUnsignedRefreshTime();
                    bindData();
                }

                @Override
                public void onError(String message)
                {
                    if (!isFinishing() && bar != null && bar.isShowing())
                    {
                        bar.dismiss();
                        ToastUtil.showLongToast(QuoteEditorActivity.this, message);
                    }
                }
            });
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void initData()
    {
        // Reads every extra whatever the mode. Extras that do not apply to the mode simply stay
        // null.
        quotationDetail = (QuotationDetail) getIntent().getSerializableExtra("quotationDetail");
        quoteId = getIntent().getStringExtra("quoteId");
        orderID = getIntent().getStringExtra("orderID");
        type = getIntent().getIntExtra("type", -1);
        clientName = getIntent().getStringExtra("clientName");
        // The adapter must exist before initListener runs, because initListener attaches the
        // item-state listener to it.
        adapter = new QuoteEditorAdapter(this);
        lvList.setAdapter(adapter);

        if (type == 1)
        {
            tvTitle.setText("报价单编辑");
            bar.show();
            // The progress bar stays up until the load replies. Only a successful reply calls
            // bindData, which needs a non-null detail.
            QuoteManager.getInstance().getQuotationDetail(quoteId, new SimpleListener<QuotationDetail>()
            {
                @Override
                public void onFinish(QuotationDetail quotationDetail)
                {
                    if (!isFinishing() && bar != null && bar.isShowing())
                    {
                        bar.dismiss();
                    }
                    QuoteEditorActivity.this.quotationDetail = quotationDetail;
                    bindData();
                }

                @Override
                public void onError(String message)
                {
                    if (!isFinishing() && bar != null && bar.isShowing())
                    {
                        bar.dismiss();
                    }
                    // After a load failure quotationDetail stays null: the menu actions check for
                    // it, and the edit icon is hidden.
                    ToastUtil.showLongToast(QuoteEditorActivity.this, message);
                    showEditor();
                }
            });

        } else
        {
            tvTitle.setText("报价单");
            bindData();
        }

    }

    /**
     * Requires quotationDetail and its quotation to be non-null. The client name comes from the
     * loaded quotation in mode 1, or from the Intent extra otherwise.
     */
    public void bindData()
    {
        if (type == 1)
        {
            tvName.setText(quotationDetail.quotation.clientName);
            tvHeaderName.setText(quotationDetail.quotation.clientName);
        } else
        {
            tvName.setText(clientName);
            tvHeaderName.setText(clientName);
        }
        tvCost.setText("" + quotationDetail.getTotalPrice());
        tvHeaderCost.setText("" + quotationDetail.getTotalPrice());
        etQuoteName.setText(quotationDetail.quotation.name);

        // Sorts the shared list in place, so the order the adapter shows is also the order later
        // sent to the server.
        Collections.sort(quotationDetail.rooms);
        adapter.setList(quotationDetail.rooms);

        showEditor();
    }

    /**
     * Room type 101 is built locally as an empty room with no server call. Every other type asks
     * QuoteManager for a ready-made room by its shortName before adding it.
     */
    @Override
    public void onFinish(RoomType room)
    {
        if (room != null)
        {
            if (room.type == 101)
            {
                // 自定义房间
                QuotationDetail.Room info = new QuotationDetail.Room();
                info.name = room.name;
                info.type = HouseType.ZDY;
                info.items = new ArrayList<>();
                quotationDetail.rooms.add(info);
                bindData();
            } else
            {
                bar.show();
                QuoteManager.getInstance().addQuotationRoom(room.shortName, new SimpleListener<QuotationDetail.Room>()
                {
                    @Override
                    public void onFinish(QuotationDetail.Room room)
                    {
                        if (!isFinishing() && bar != null && bar.isShowing())
                        {
                            bar.dismiss();
                        }
                        // Numbering must happen before the add. Otherwise the new room would count
                        // itself as a room of the same type and a first room would wrongly get a
                        // suffix.
                        setRoomNumber(room);
                        quotationDetail.rooms.add(room);
                        bindData();
                    }

                    @Override
                    public void onError(String message)
                    {
                        if (!isFinishing() && bar != null && bar.isShowing())
                        {
                            bar.dismiss();
                        }
                        ToastUtil.showLongToast(QuoteEditorActivity.this, message);
                    }
                });
            }
        }
    }

    /**
     * Appends "-(highest existing suffix + 1)" to the name, but only if a room of the same type is
     * already present. For example, with "Bedroom" and "Bedroom-2" present, a new "Bedroom"
     * becomes "Bedroom-3". With only "Bedroom" present, whose suffix counts as 0, it becomes
     * "Bedroom-1".
     */
    private void setRoomNumber(QuotationDetail.Room info)
    {
        ArrayList<QuotationDetail.Room> rooms = new ArrayList<>();
        for (QuotationDetail.Room room : quotationDetail.rooms)
        {
            if (info.type.toInt() == room.type.toInt())
            {
                rooms.add(room);
            }
        }

        int num = 0;
        if (rooms.size() > 0)
        {
            for (QuotationDetail.Room room : rooms)
            {
                int i = getNumberFromStr(room.name);
                if (i > num)
                {
                    num = i;
                }
            }
            info.name = info.name + "-" + (num + 1);
        }
    }

    /**
     * Reads the number after the first '-'. "Room-12" gives 12, while "A-B-3", "Room-" and names
     * with no '-' give 0. A digit string beyond the int range would make Integer.valueOf throw
     * NumberFormatException.
     */
    private int getNumberFromStr(String name)
    {
        int start = name.indexOf("-");
        int num = 0;
        if (start >= 0)
        {
            String str = name.substring(start + 1, name.length());
            if (!TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str))
            {
                num = Integer.valueOf(str);
            }
        }
        return num;
    }

    private void showEditor()
    {
        // Uses INVISIBLE rather than GONE, so the icon keeps its space in the title bar when there
        // are no rooms to edit.
        if (quotationDetail != null && quotationDetail.rooms != null && quotationDetail.rooms.size() > 0)
        {
            ivEditor.setVisibility(View.VISIBLE);
        } else
        {
            ivEditor.setVisibility(View.INVISIBLE);
        }
    }

}

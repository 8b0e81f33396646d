/*
 * Adapts a quotation's rooms to an expandable list. Each room is a group row showing its name,
 * total and an expand icon, and its items are child rows showing unit price, total and quantity.
 * The adapter also implements the PinnedHeaderExpandableListView header contract: it tells the
 * list how the pinned header should look at a position and fills that header with the same room
 * data. setData swaps the room list and refreshes; most other methods read rooms directly and
 * expect it to be set once groups are shown. Tapping an item's explain button adds an
 * InstructionFragment with the item's name and note over the hosting activity's content.
 */
package com.jalnolio.b.quote.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.PinnedHeaderExpandableListView;
import com.jalnolio.hive.util.DigitalUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class QuotePreviewAdapter extends BaseExpandableListAdapter implements PinnedHeaderExpandableListView.HeaderAdapter {

    /**
     * Typed as BaseActivity rather than a plain Context because the explain button needs
     * addFragment.
     */
    private BaseActivity context;
    private LayoutInflater inflater;
    private ArrayList<QuotationDetail.Room> rooms;
    /**
     * Queried for whether a group is expanded when choosing the header state and icon.
     */
    private PinnedHeaderExpandableListView listView;
    /**
     * Click status per group position, as stored by the pinned-header list; positions that were
     * never set read as 0.
     */
    private HashMap<Integer, Integer> groupStatusMap;

    public QuotePreviewAdapter(BaseActivity context, PinnedHeaderExpandableListView listView) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.listView = listView;
        groupStatusMap = new HashMap<Integer, Integer>();
    }

    /**
     * Keeps a reference to the given list without copying it, then notifies the list so it
     * redraws.
     */
    public void setData(ArrayList<QuotationDetail.Room> rooms) {
        this.rooms = rooms;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return rooms == null ? 0 : rooms.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A negative position yields 0, and so does a room whose items list is null.
        return groupPosition >= 0 ? (rooms.get(groupPosition).items == null ? 0 : rooms.get(groupPosition).items.size()) : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // With no rooms this returns Integer 0 instead of a room.
        return rooms == null ? Integer.valueOf(0) : rooms.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupPosition >= 0 ?
                (rooms.get(groupPosition).items == null ?
                        null :
                        rooms.get(groupPosition).items.get(childPosition)) :
                null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions; because hasStableIds is true, the list treats the same position as
        // the same row across refreshes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Returns 0 for hidden, 1 for shown in place, and 2 when the next group pushes the header up.
     * For example, in a group with 3 items, childPosition 2 gives 2. With no items, childPosition
     * -1 matches count - 1 and gives 2 only while the group is expanded; collapsed, it gives 0.
     */
    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        final int childCount = getChildrenCount(groupPosition);
        int state = 0;
        if (groupPosition >= 0) {
            // Example: in a group with 3 items, child 1 gives 1 (shown in place), and child -1 on
            // a collapsed group gives 0.
            if (childPosition == childCount - 1 && (childPosition != -1 || listView.isGroupExpanded(groupPosition))) {
                // header pushed up by the next group
                state = 2;
            } else if (childPosition != -1 || listView.isGroupExpanded(groupPosition)) {
                // header visible
                state = 1;
            }
        }
        return state;
    }

    @Override
    public void configureHeader(View header, int groupPosition, int childPosition, int alpha) {
        // Skips negative positions; otherwise writes the room's name, its total and an expanded or
        // collapsed icon into the pinned header.
        if (groupPosition >= 0) {
            QuotationDetail.Room info = rooms.get(groupPosition);

            ((TextView) header.findViewById(R.id.tvName)).setText(info.name);
            ((TextView) header.findViewById(R.id.tvPrice)).setText("" + info.getTotalPrice());

            if (listView.isGroupExpanded(groupPosition)) {
                ((ImageView) header.findViewById(R.id.ivIcon)).setImageResource(R.drawable.b_expanded_f);

            } else {
                ((ImageView) header.findViewById(R.id.ivIcon)).setImageResource(R.drawable.b_expanded_n);
            }
        }
    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
        // Stores whatever status the list passes; the adapter reads it only in
        // getGroupClickStatus.
        groupStatusMap.put(groupPosition, status);
    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        Integer status = groupStatusMap.get(groupPosition);
        if (status != null) {
            return status;
        } else {
            return 0;
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Group rows are recycled through the view's tag: a new view gets a fresh ViewHolder, and
        // a reused view brings back its own.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.b_item_quote_preview_group, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        QuotationDetail.Room info = rooms.get(groupPosition);
        holder.tvName.setText(info.name);
        holder.tvPrice.setText("" + info.getTotalPrice());
        // isExpanded comes from the list, so the icon follows each expand or collapse when the row
        // is redrawn.
        if (isExpanded) {
            holder.ivIcon.setImageResource(R.drawable.b_expanded_f);
        } else {
            holder.ivIcon.setImageResource(R.drawable.b_expanded_n);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.b_item_quote_preview_child, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Expects the room to have items, since getChildrenCount reports none when items is null
        // and no child is then requested.
        final QuotationDetail.RoomItem info = rooms.get(groupPosition).items.get(childPosition);


        holder.tvName.setText(info.name);
        // The unit-price line joins price and unit, and the quantity line joins count and unit.
        // Example: price 80 with count 12 shows 80 per unit and 12 units, while the total line
        // shows getPrice passed through DigitalUtil.getDouble.
        holder.tvPrice.setText("单价:" + info.price + "元/" + info.unit);
        holder.tvTotalPrice.setText(DigitalUtil.getDouble(info.getPrice()) + "元");
        holder.tvCount.setText("工程量:" + info.count + info.unit);

        // The listener is set again on every bind, so a recycled row opens the explanation for the
        // item it now shows, which is captured in the final info.
        holder.btnExplain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.addFragment(android.R.id.content, InstructionFragment.newInstance(info.name, info.note), true);
            }
        });

        return convertView;
    }

    /**
     * Caches a group row's icon and text views so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public final ImageView ivIcon;
        public final TextView tvName;
        public final TextView tvPrice;
        public final View root;

        public ViewHolder(View view) {
            ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            root = view;
        }
    }

    /**
     * Does the same caching for a child row.
     */
    public class Holder {
        // 工程项目名称
        public final TextView tvName;
        // 工程总价
        public final TextView tvTotalPrice;
        // 工程单价
        public final TextView tvPrice;
        // 工程量
        public final TextView tvCount;
        // 说明
        public final TextView btnExplain;

        public final View root;

        public Holder(View view) {
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvTotalPrice = (TextView) view.findViewById(R.id.tvTotalPrice);
            tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            tvCount = (TextView) view.findViewById(R.id.tvCount);
            btnExplain = (TextView) view.findViewById(R.id.btnExplain);
            root = view;
        }
    }
}

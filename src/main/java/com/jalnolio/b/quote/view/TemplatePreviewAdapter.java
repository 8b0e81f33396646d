/*
 * Feeds the preview's expandable list with one group row per Room and one child row per RoomItem
 * in that room. It also drives the list's pinned group header through the HeaderAdapter methods.
 * getHeaderState decides from the list position whether the floating header is hidden, shown or
 * pushed. configureHeader fills that header the same way getGroupView fills a group row, but reads
 * the expansion state from the list itself. Child rows open an InstructionFragment with the item's
 * name and note.
 */
package com.jalnolio.b.quote.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.b.quote.model.TemplateDetail.Room;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.PinnedHeaderExpandableListView;
import com.jalnolio.common.view.PinnedHeaderExpandableListView.HeaderAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class TemplatePreviewAdapter extends BaseExpandableListAdapter
	implements HeaderAdapter {
	private LayoutInflater inflater;
	private ArrayList<Room> rooms;
	/**
	 * Click status per group position for the HeaderAdapter interface; positions never set read as
	 * 0 in getGroupClickStatus.
	 */
	private HashMap<Integer, Integer> groupStatusMap;
	/**
	 * Used to read each group's expanded state for the header state and the header icon.
	 */
	private PinnedHeaderExpandableListView listView;
	/**
	 * Held as BaseActivity so child rows can call addFragment.
	 */
	private BaseActivity context;
	
	public TemplatePreviewAdapter(BaseActivity context, PinnedHeaderExpandableListView listView) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.listView = listView;
		groupStatusMap = new HashMap<Integer, Integer>();
	}
	
	public void setData(ArrayList<Room> rooms) {
		this.rooms = rooms;
		notifyDataSetChanged();
	}
	
	@Override
	public int getGroupCount() {
		return rooms == null ? 0 : rooms.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Negative positions count as no children; getHeaderState calls this before its own sign
		// check.
		if(groupPosition >= 0) {
			return rooms.get(groupPosition).items == null ? 0 : rooms.get(groupPosition).items.size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return rooms == null ? 0 : rooms.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(groupPosition >= 0) {
			return rooms.get(groupPosition).items == null ? null : rooms.get(groupPosition).items.get(childPosition);
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are the positions themselves: the group index, and the child index within its group.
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
	
	// 0: 隐藏, 1: 显示, 2: 被推上
	@Override
    public int getHeaderState(int groupPosition, int childPosition) {
        // State 0 on a collapsed group's own row hides the pinned header, also for a group with
        // no items; state 2 on a group's last child lets the next group push it up.
        final int childCount = getChildrenCount(groupPosition);
        if(groupPosition >= 0) {
	        // Worked case for a group with three items: its collapsed row gives 0, its expanded
	        // row (childPosition -1) gives 1, and child 2 gives 2. For an expanded group with no
	        // items, childCount - 1 is -1, so its own row already gives 2.
	        if (childPosition == -1
	                && !listView.isGroupExpanded(groupPosition)) {
	            return 0;
	        } else if (childPosition == childCount - 1) {
	            return 2;
	        } else {
	            return 1;
	        }
        }
        // Negative group positions give state 0, so the header stays hidden.
        return 0;
    }
	
	@Override
    public void configureHeader(final View header, int groupPosition,
            int childPosition, int alpha) {
		if(groupPosition >= 0) {
			// Binds the pinned header like a group row: the room name, the unit hidden, and the
			// expanded or collapsed icon taken from listView rather than from a parameter.
			final Room info = rooms.get(groupPosition);
			final TextView tvName = (TextView) header.findViewById(R.id.tvName);
	        tvName.setText(info.name);
	        header.findViewById(R.id.tvUnit).setVisibility(View.GONE);
	        if(listView.isGroupExpanded(groupPosition)) {
	        	((ImageView)header.findViewById(R.id.ivIcon)).setImageResource(R.drawable.b_expanded_f);
	        }else {
	        	((ImageView)header.findViewById(R.id.ivIcon)).setImageResource(R.drawable.b_expanded_n);
	        }
		}
    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
        groupStatusMap.put(groupPosition, status);
    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        if (groupStatusMap.containsKey(groupPosition)) {
            return groupStatusMap.get(groupPosition);
        } else {
            return 0;
        }
    }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Group rows are recycled with a ViewHolder in their tag; the isExpanded flag picks
		// b_expanded_f or b_expanded_n.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.b_item_quote_preview_group, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Room info = rooms.get(groupPosition);
		holder.tvName.setText(info.name);
		holder.tvUnit.setVisibility(View.GONE);
		if(isExpanded) {
			holder.ivIcon.setImageResource(R.drawable.b_expanded_f);
		}else {
			holder.ivIcon.setImageResource(R.drawable.b_expanded_n);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.b_item_quote_preview_child, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		}else {
			holder = (Holder) convertView.getTag();
		}
		final TemplateDetail.RoomItem info = rooms.get(groupPosition).items.get(childPosition);
		holder.tvName.setText(info.name);
		// The price text joins a label, getPrice() and the unit; for example, a price of 35 with
		// unit m gives 单价:35元/m. The count line shows the unit again.
		holder.tvPrice.setText("单价:"+info.getPrice()+"元/"+info.unit);
		holder.tvCount.setText("单位:"+info.unit);
		// The listener is replaced on every bind, so a recycled row always opens the explanation
		// for the item it currently shows.
		holder.btnExplain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.addFragment(android.R.id.content, InstructionFragment.newInstance(info.name, info.note), true);
			}
		});
		return convertView;
	}
	
	/**
	 * View holder for child rows, stored as the tag of each child view.
	 */
	public class Holder {
		public final TextView tvName, tvTotalPrice, tvPrice, tvCount, btnExplain;
		public final View root;
		
		public Holder(View root) {
			tvName = (TextView) root.findViewById(R.id.tvName);
			tvTotalPrice = (TextView) root.findViewById(R.id.tvTotalPrice);
			tvPrice = (TextView) root.findViewById(R.id.tvPrice);
			tvCount = (TextView) root.findViewById(R.id.tvCount);
			btnExplain = (TextView) root.findViewById(R.id.btnExplain);
			this.root = root;
		}
	}
	
	/**
	 * View holder for group rows; group and child rows keep separate holder types because their
	 * layouts differ.
	 */
	public class ViewHolder {
		public final ImageView ivIcon;
		public final TextView tvName, tvPrice, tvUnit;
		public final View root;
		
		public ViewHolder(View root) {
			ivIcon = (ImageView) root.findViewById(R.id.ivIcon);
			tvName = (TextView) root.findViewById(R.id.tvName);
			tvPrice = (TextView) root.findViewById(R.id.tvPrice);
			tvUnit = (TextView) root.findViewById(R.id.tvUnit);
			this.root = root;
		}
	}
}

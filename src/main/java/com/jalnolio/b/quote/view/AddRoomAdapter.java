/*
 * Lists room types as buttons for picking one. Tapping a button records its position in choose and
 * redraws the list, so the chosen type shows in red, and getChoose returns it. The "水电综合" and
 * "拆除综合" types are greyed out and made unclickable when the rooms list passed in already has a
 * room of that name.
 */
package com.jalnolio.b.quote.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.model.QuotationDetail;
import com.jalnolio.b.quote.model.RoomType;
import com.jalnolio.common.view.NiftyListAdapter;

import java.util.ArrayList;

public class AddRoomAdapter extends NiftyListAdapter<RoomType> {

    /**
     * Position of the tapped type in getList(); -1 until a button is tapped.
     */
    private int choose = -1;
    private ArrayList<QuotationDetail.Room> rooms;

    public AddRoomAdapter(Activity context, ArrayList<QuotationDetail.Room> rooms) {
        super(context);
        this.rooms = rooms;
    }

    /**
     * Returns null until a button has been tapped.
     */
    public RoomType getChoose() {
        return choose != -1 ? this.getList().get(choose) : null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.b_item_add_room, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RoomType info = getList().get(position);
        holder.btnName.setText(info.name);
        // The listener is bound on each call so that it captures the current position of a
        // recycled view.
        holder.btnName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose = position;
                notifyDataSetChanged();
            }
        });
        if (position == choose) {
            holder.btnName.setTextColor(Color.parseColor("#de3031"));
        } else {
            holder.btnName.setTextColor(Color.parseColor("#666666"));
        }
        if (info.name.equals("水电综合") || info.name.equals("拆除综合")) {
            boolean isHave = false;
            // Compares by exact name; any matching room disables the button.
            for (QuotationDetail.Room room : rooms) {
                if (room.name.equals(info.name)) {
                    isHave = true;
                }
            }
            if (isHave) {
                holder.btnName.setTextColor(Color.parseColor("#c3c3c3"));
                holder.btnName.setClickable(false);
            }
        }
        return convertView;
    }

    public class ViewHolder {
        public final View root;
        public final Button btnName;

        public ViewHolder(View root) {
            this.btnName = (Button) root.findViewById(R.id.btnName);
            this.root = root;
        }
    }
}

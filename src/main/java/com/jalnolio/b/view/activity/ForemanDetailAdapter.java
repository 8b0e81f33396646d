/*
 * Shows a single foreman's profile as a one-row list. setData wraps the ForemanDetail in a new
 * one-element list and hands it to the NiftyListAdapter base, and getView reads from that list by
 * position. getView reuses rows through a ViewHolder tag and formats several fields before
 * display. Experience lines are joined, project names are shortened and capped at six, and the
 * self-introduction is cut to 100 characters.
 */
package com.jalnolio.b.view.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.ForemanDetail;
import com.jalnolio.common.view.NiftyListAdapter;

import java.util.ArrayList;

public class ForemanDetailAdapter extends NiftyListAdapter<ForemanDetail> {

    public ForemanDetailAdapter(Activity context) {
        super(context);
    }

    /**
     * Wraps the one profile in a fresh one-element list, so the only row is read from position 0.
     */
    public void setData(ForemanDetail info) {
        ArrayList<ForemanDetail> list = new ArrayList<>();
        list.add(info);
        setList(list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = getInflater().inflate(R.layout.b_item_foreman_detail, null);

            holder.tvBirthCity = (TextView) convertView.findViewById(R.id.tvBirthCity);
            holder.tvBranchWork = (TextView) convertView.findViewById(R.id.tvBranchWork);
            holder.tvTeams = (TextView) convertView.findViewById(R.id.tvTeams);
            holder.tvAbility = (TextView) convertView.findViewById(R.id.tvAbility);
            holder.tvGoodStyle = (TextView) convertView.findViewById(R.id.tvGoodStyle);
            holder.tvExperience = (TextView) convertView.findViewById(R.id.tvExperience);
            holder.tvDecorated = (TextView) convertView.findViewById(R.id.tvDecorated);
            holder.tvIntroduceSelf = (TextView) convertView.findViewById(R.id.tvIntroduceSelf);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ForemanDetail info = getList().get(position);
        holder.tvBirthCity.setText(info.nativePlace);
        holder.tvBranchWork.setText(info.profession);
        holder.tvTeams.setText(info.team + "人");
        holder.tvAbility.setText("可同时承接" + info.ability + "个家庭工程");
        holder.tvGoodStyle.setText(info.style);

        // Experience items are joined one per line, and the newline after the last item is then
        // cut, so ["A", "B"] gives "A\nB". A null or empty list leaves the text empty.
        String experience = "";
        if (info.experience != null) {
            int size = info.experience.size();
            for (int i = 0; i < size; i++) {
                experience += info.experience.get(i) + "\n";
            }
            if (!TextUtils.isEmpty(experience)) {
                experience = experience.substring(0, experience.length() - 1);
            }
        }
        holder.tvExperience.setText(experience);
        String works = "";
        String space = "    ";
        if (!TextUtils.isEmpty(info.works)) {
            String[] temp = info.works.split(",");
            // Takes at most six comma-separated names, each cut to its first 8 characters and
            // followed by four spaces. "Garden Villa Project,Loft" yields "Garden V    Loft    "
            // before the final four spaces are removed.
            for (int i = 0, length = temp.length; i < length && i != 6; i++) {
                works += (temp[i].length() > 8 ? temp[i].substring(0, 8) : temp[i]) + space;
            }
            // Removes the last separator; text of commas alone splits into no element and leaves
            // works empty.
            if (!TextUtils.isEmpty(works)) {
                works = works.substring(0, works.length() - space.length());
            }
        }
        holder.tvDecorated.setText(works);
        // Introductions over 100 characters show their first 100 plus "...", so a 120-character
        // text becomes 103 characters. Shorter text is shown as is.
        holder.tvIntroduceSelf.setText(info.content.length() > 100 ? (info.content.substring(0, 100) + "...") : info.content);
        return convertView;
    }

    static class ViewHolder {
        TextView tvBirthCity, tvBranchWork, tvTeams, tvAbility, tvGoodStyle, tvExperience, tvDecorated, tvIntroduceSelf;
    }
}

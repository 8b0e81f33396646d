/*
 * Drives a homepage list that always holds one row, into which it binds three news sections
 * (recruit, cooperation, pastime) plus a quote tip. setData installs the section data and a
 * one-item placeholder list, and getView then reads the stored NewMsg fields rather than the list
 * item. Tapping a section marks it read through CC, hides its badge at once, opens that section's
 * activity and clears the hasNew flag so later redraws keep the badge hidden. The quote area
 * instead routes by the current account: login when signed out, a warning dialog for managers, and
 * one of two quote screens otherwise.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.b.manager.CC;
import com.jalnolio.b.manager.UniverseManager;
import com.jalnolio.b.model.Account;
import com.jalnolio.b.model.HomepageInfo.NewMsg;
import com.jalnolio.b.quote.view.QuotationManageActivity;
import com.jalnolio.b.quote.view.QuotePreviewActivityForC;
import com.jalnolio.b.view.activity.CooperationActivity;
import com.jalnolio.b.view.activity.LoginActivity;
import com.jalnolio.b.view.activity.NewsActivity;
import com.jalnolio.b.view.activity.RecruitJobActivity;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HomepageAdapter extends NiftyListAdapter<String> {

    /**
     * Section data shown in the single row; any of them may be null, in which case that section's
     * views are left untouched.
     */
    private NewMsg recruit;
    private NewMsg cooperation;
    private NewMsg recreation;
    private String tip;

    public HomepageAdapter(Activity context) {
        super(context);
    }

    /**
     * The list holds a single empty string only so the adapter reports one row; its content is
     * never read. For example, setData(r, c, null, "tip") yields one row whose pastime section
     * keeps whatever it already showed.
     */
    public void setData(NewMsg recruit, NewMsg cooperation, NewMsg recreation, String tip) {
        List<String> list = new ArrayList<String>();
        list.add("");
        setList(list);
        this.recruit = recruit;
        this.cooperation = cooperation;
        this.recreation = recreation;
        this.tip = tip;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // All child views are looked up once on inflation and cached in the holder kept in the
        // row's tag.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_home_page, null);
            holder = new ViewHolder();
            holder.tvRecruit = (TextView) convertView.findViewById(R.id.tvRecruit);
            holder.tvCooperation = (TextView) convertView.findViewById(R.id.tvCooperation);
            holder.tvPastime = (TextView) convertView.findViewById(R.id.tvPastime);
            holder.tvQuoteTip = (TextView) convertView.findViewById(R.id.tvQuoteTip);
            holder.ivRecruit = (ImageView) convertView.findViewById(R.id.ivRecruit);
            holder.ivCooperation = (ImageView) convertView.findViewById(R.id.ivCooperation);
            holder.ivPastime = (ImageView) convertView.findViewById(R.id.ivPastime);

            holder.llRecruit = (LinearLayout) convertView.findViewById(R.id.llRecruit);
            holder.llQuote = (LinearLayout) convertView.findViewById(R.id.llQuote);
            holder.llCooperation = (LinearLayout) convertView.findViewById(R.id.llCooperation);
            holder.llPastime = (LinearLayout) convertView.findViewById(R.id.llPastime);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // INVISIBLE, not GONE, so the badge's space stays reserved and the row layout does not
        // shift when it appears or disappears.
        if (recruit != null) {
            holder.tvRecruit.setText(recruit.previewContent);
            if (recruit.hasNew) {
                holder.ivRecruit.setVisibility(View.VISIBLE);
            } else {
                holder.ivRecruit.setVisibility(View.INVISIBLE);
            }
        }
        if (cooperation != null) {
            holder.tvCooperation.setText(cooperation.previewContent);
            if (cooperation.hasNew) {
                holder.ivCooperation.setVisibility(View.VISIBLE);
            } else {
                holder.ivCooperation.setVisibility(View.INVISIBLE);
            }
        }
        if (recreation != null) {
            holder.tvPastime.setText(recreation.previewContent);
            if (recreation.hasNew) {
                holder.ivPastime.setVisibility(View.VISIBLE);
            } else {
                holder.ivPastime.setVisibility(View.INVISIBLE);
            }
        }
        // The tip is set unconditionally, so a null tip clears the text.
        holder.tvQuoteTip.setText(tip);

        // The holder variable is assigned in two branches and so cannot be captured by the
        // listeners; this final copy can.
        final ViewHolder finalHolder = holder;
        holder.llRecruit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marking read, hiding the badge and starting the activity happen together so the
                // badge disappears without waiting for a redraw.
                CC.setHomeMsgRead(UniverseManager.RECRUIT);
                finalHolder.ivRecruit.setVisibility(View.INVISIBLE);
                RecruitJobActivity.start(getContext());
                // Clearing the flag keeps the badge hidden on the next redraw; a homepage without
                // the section has no flag to clear.
                if (recruit != null) {
                    recruit.hasNew = false;
                }
            }
        });

        holder.llCooperation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CC.setHomeMsgRead(UniverseManager.COOPERATION);
                finalHolder.ivCooperation.setVisibility(View.INVISIBLE);
                CooperationActivity.start(getContext());
                // Same pattern as the recruit section: clearing the stored flag keeps the badge
                // hidden when getView runs again.
                if (cooperation != null) {
                    cooperation.hasNew = false;
                }
            }
        });

        holder.llQuote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The account is read at click time, so a sign-in or sign-out after binding is
                // respected.
                Account account = AccountManager.getInstance().getAccount();
                if (account == null) {
                    LoginActivity.showActivity(getContext(), 0);
                } else if (Account.Face.Manager == account.face) {
                    NiftyDialog.newInstance(getContext())
                            .withMessage(getContext().getString(R.string.b_only_foreman_operate))
                            .withBtnOKText(getContext().getString(R.string.ok_text))
                            .show();
                } else {
                    // Comparing the literal first means a null assortment falls through to the
                    // quotation management screen instead of throwing.
                    if ("C".equals(account.assortment)) {
                        QuotePreviewActivityForC.start(getContext());
                    } else {
                        QuotationManageActivity.start(getContext());
                    }
                }
            }
        });

        holder.llPastime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pastime uses the recreation data and opens NewsActivity, but otherwise follows
                // the same mark-read, hide, open, clear-flag order.
                CC.setHomeMsgRead(UniverseManager.PASTIME);
                finalHolder.ivPastime.setVisibility(View.INVISIBLE);
                NewsActivity.showActivity(getContext());
                if (recreation != null) {
                    recreation.hasNew = false;
                }
            }
        });

        return convertView;
    }

    /**
     * Plain holder for the one homepage row's views; fields are only set in getView's inflation
     * branch.
     */
    class ViewHolder {
        private TextView tvRecruit;
        private TextView tvCooperation;
        private TextView tvPastime;
        private TextView tvQuoteTip;
        private ImageView ivRecruit;
        private ImageView ivCooperation;
        private ImageView ivPastime;

        private LinearLayout llRecruit;
        private LinearLayout llQuote;
        private LinearLayout llCooperation;
        private LinearLayout llPastime;
    }

}

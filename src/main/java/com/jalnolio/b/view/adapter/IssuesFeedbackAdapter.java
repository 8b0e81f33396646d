/*
 * Renders a feedback conversation as a list mixing time headers, incoming messages and outgoing
 * messages, each with its own layout and holder type. setList copies the supplied messages in,
 * inserting a synthetic SHOWTIME message carrying a real message's sentTime before every fifth
 * one, then refreshes the list. getItemViewType maps each entry's face to one of three view types,
 * and getView builds or reuses the matching holder before filling it. Incoming rows use a fixed
 * default avatar, outgoing rows load the avatar from the URL given to setList and show sending or
 * error state, and both share loadBothInAndOutData for the message body.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model.Message;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.common.view.RoundedImageView;
import com.jalnolio.hive.util.TimeUtil;
import com.sunny.ImageLoader2;
import com.sunny.cache.CacheWorker;

import java.util.List;

public class IssuesFeedbackAdapter extends NiftyListAdapter<Message> {

    /**
     * View type ids; they must stay within 0..getViewTypeCount()-1 for the list's recycling to
     * work.
     */
    public static final int TYPE_TIME = 0;// 时间
    public static final int TYPE_IN = 1;// 收到
    public static final int TYPE_OUT = 2;// 发出

    private float density;
    private String outHeader;
    private int messageMaxWidth;

    public IssuesFeedbackAdapter(Activity context) {
        super(context);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        density = context.getResources().getDisplayMetrics().density;
        // Bubbles leave 120dp for avatars and margins: a 1080-pixel screen at density 3 allows
        // 1080 - 360 = 720 pixels of text.
        messageMaxWidth = (int) (screenWidth - density * 120);
    }

    /**
     * Replaces the current entries rather than appending; outHeader is the avatar URL used for
     * every outgoing row.
     */
    public void setList(List<Message> list, String outHeader) {
        getList().clear();
        this.outHeader = outHeader;
        Message msg;
        for (int i = 0; i < list.size(); i++) {
            // A header precedes indices 0, 5, 10 and so on, taking that message's sentTime; 12
            // messages become 15 rows with headers before messages 0, 5 and 10.
            if (i % 5 == 0) {
                msg = new Message();
                msg.sentTime = list.get(i).sentTime;
                msg.face = Message.Face.SHOWTIME;
                getList().add(msg);
            }
            getList().add(list.get(i));
        }
        // Called once after all inserts so the list redraws a single time.
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Message m = getList().get(position);
        if (m.face == Message.Face.INCOMING) {
            return TYPE_IN;
        } else if (m.face == Message.Face.OUTGOING) {
            return TYPE_OUT;
        }
        return TYPE_TIME;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderIn vh = null;
        ViewHolderOut vhOut = null;
        ViewHolderTime vhTime = null;
        // The type is computed once and used both to pick the holder and to choose which fields to
        // fill.
        int type = getItemViewType(position);
        // Only the holder for this row's type is set; the other two stay null and are never
        // touched below.
        if (convertView == null) {
            switch (type) {
                case TYPE_TIME:
                    vhTime = new ViewHolderTime();
                    convertView = getInflater().inflate(R.layout.item_chat_time, null);
                    vhTime.tvChatTime = (TextView) convertView.findViewById(R.id.tvChatTime);
                    convertView.setTag(vhTime);
                    break;
                case TYPE_IN:
                    vh = new ViewHolderIn();
                    convertView = getInflater().inflate(R.layout.item_chat_in, null);
                    vh.ivHeader = (RoundedImageView) convertView.findViewById(R.id.ivHeader);
                    vh.ivVoiceIcon = (ImageView) convertView.findViewById(R.id.ivVoiceIcon);
                    vh.ivPicture = (ImageView) convertView.findViewById(R.id.ivPicture);
                    vh.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                    vh.tvVoiceLength = (TextView) convertView.findViewById(R.id.tvVoiceLength);
                    vh.flPlayVoice = (FrameLayout) convertView.findViewById(R.id.flPlayVoice);
                    vh.pbDownloadVoice = (ProgressBar) convertView.findViewById(R.id.pbDownloadVoice);
                    vh.tvMessage.setMaxWidth(messageMaxWidth);
                    convertView.setTag(vh);
                    break;
                case TYPE_OUT:
                    vhOut = new ViewHolderOut();
                    convertView = getInflater().inflate(R.layout.item_chat_out, null);
                    vhOut.ivHeader = (RoundedImageView) convertView.findViewById(R.id.ivHeader);
                    vhOut.ivVoiceIcon = (ImageView) convertView.findViewById(R.id.ivVoiceIcon);
                    vhOut.ivPicture = (ImageView) convertView.findViewById(R.id.ivPicture);
                    vhOut.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                    vhOut.tvVoiceLength = (TextView) convertView.findViewById(R.id.tvVoiceLength);
                    vhOut.flPlayVoice = (FrameLayout) convertView.findViewById(R.id.flPlayVoice);
                    vhOut.ivSendError = (ImageView) convertView.findViewById(R.id.ivSendError);
                    vhOut.pbSending = (ProgressBar) convertView.findViewById(R.id.pbSending);
                    vhOut.pbDownloadVoice = (ProgressBar) convertView.findViewById(R.id.pbDownloadVoice);
                    vhOut.tvMessage.setMaxWidth(messageMaxWidth);
                    convertView.setTag(vhOut);
                    break;
                default:
                    break;
            }
        } else {
            switch (type) {
                case TYPE_TIME:
                    vhTime = (ViewHolderTime) convertView.getTag();
                    break;
                case TYPE_IN:
                    vh = (ViewHolderIn) convertView.getTag();
                    break;
                case TYPE_OUT:
                    vhOut = (ViewHolderOut) convertView.getTag();
                    break;
                default:
                    break;
            }
        }
        // The holder is reused, so every field it shows must be set on each bind.
        Message message = getList().get(position);
        switch (type) {
            case TYPE_TIME:
                vhTime.tvChatTime.setText(TimeUtil.getTime(message.sentTime));
                break;
            case TYPE_IN:
                vh.ivHeader.setImageResource(R.drawable.ic_feedback_defalt_head);
                loadBothInAndOutData(message, vh.ivPicture, vh.ivVoiceIcon, vh.tvMessage, vh.tvVoiceLength);
                break;
            case TYPE_OUT:
                // The loader is given the avatar view's current size and a placeholder shown while
                // the image loads.
                ImageLoader2.loadRemote(outHeader, vhOut.ivHeader, new CacheWorker.Builder(vhOut.ivHeader.getWidth(), vhOut.ivHeader.getHeight()).setLoadingImage(R.drawable.icon_default));
                loadBothInAndOutData(message, vhOut.ivPicture, vhOut.ivVoiceIcon, vhOut.tvMessage, vhOut.tvVoiceLength);
                // SENDING shows the progress spinner, SEND_ERROR shows the error icon, and any
                // other state hides both.
                if (message.sendState == Message.SendState.SENDING) {
                    vhOut.ivSendError.setVisibility(View.GONE);
                    vhOut.pbSending.setVisibility(View.VISIBLE);
                } else if (message.sendState == Message.SendState.SEND_ERROR) {
                    vhOut.ivSendError.setVisibility(View.VISIBLE);
                    vhOut.pbSending.setVisibility(View.GONE);
                } else {
                    vhOut.ivSendError.setVisibility(View.GONE);
                    vhOut.pbSending.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * Fills the body shared by incoming and outgoing layouts; only the TEXT content type changes
     * any views.
     */
    private void loadBothInAndOutData(Message message, ImageView ivPicture, ImageView ivVoiceIcon, TextView tvText,
                                      TextView tvLen) {
        // For text, the picture, voice icon and voice length are hidden and only the message text
        // is shown.
        switch (message.contentType) {
            case TEXT:
                ivPicture.setVisibility(View.GONE);
                ivVoiceIcon.setVisibility(View.GONE);
                tvText.setVisibility(View.VISIBLE);
                tvLen.setVisibility(View.GONE);
                tvText.setText(message.content);
                break;
        }
    }

    /**
     * Views of an incoming row; the time and outgoing holders mirror it, with outgoing adding send
     * state views.
     */
    static class ViewHolderIn {
        ImageView ivHeader;
        ImageView ivPicture;
        ImageView ivVoiceIcon;
        TextView tvMessage;
        TextView tvVoiceLength;

        FrameLayout flPlayVoice;
        ProgressBar pbDownloadVoice;
    }

    static class ViewHolderOut {
        ImageView ivHeader;
        ImageView ivPicture;
        ImageView ivSendError;
        ImageView ivVoiceIcon;
        TextView tvMessage;
        TextView tvVoiceLength;

        FrameLayout flPlayVoice;
        ProgressBar pbDownloadVoice;
        ProgressBar pbSending;
    }

    static class ViewHolderTime {
        TextView tvChatTime;
    }

}

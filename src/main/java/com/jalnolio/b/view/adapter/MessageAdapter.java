/*
 * Shows a conversation list that mixes two row layouts: sessions that carry a system message, and
 * sessions with another user. getItemViewType picks the layout. Because ListView only hands back a
 * recycled row of the same type, getView can cast the tag to the matching holder. Each bind fills
 * that holder from the Session, including the time, an unread marker and a preview of the latest
 * message.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.model2.Session;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.hive.util.TimeUtil;
import com.sunny.ImageLoader2;
import com.sunny.cache.CacheWorker;

public class MessageAdapter extends NiftyListAdapter<Session> {

	/**
	 * These values must stay within 0 to getViewTypeCount() - 1, since ListView uses them to index
	 * its pools of recycled rows.
	 */
	public static final int TYPE_SYSTEM = 0;
	public static final int TYPE_USER = 1;

	public MessageAdapter(Activity context) {
		super(context);
	}

	static class ViewHolderSystem {
		ImageView ivHeader, ivMsgCount;
		TextView tvName, tvTime, tvMessage;
	}

	static class ViewHolderUser {
		ImageView ivHeader, ivMsgCount;
		TextView tvName, tvStatus, tvTime, tvAddress, tvMessage;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// A non-null systemMessage alone decides the type; every other session is drawn as a user
		// row and must have buddy, buddy.step and latestMessage set, as getView reads them without
		// checks.
		Session info = getList().get(position);
		return info.systemMessage != null ? TYPE_SYSTEM : TYPE_USER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the holder matching the type is filled; the other stays null and is never read in
		// the bind switch below.
		ViewHolderSystem holderSystem = null;
		ViewHolderUser holderUser = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case TYPE_SYSTEM:
				holderSystem = new ViewHolderSystem();
				convertView = getInflater().inflate(
						R.layout.item_message_system, null);
				holderSystem.ivHeader = (ImageView) convertView
						.findViewById(R.id.ivHeader);
				holderSystem.ivMsgCount = (ImageView) convertView
						.findViewById(R.id.ivMsgCount);
				holderSystem.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				holderSystem.tvTime = (TextView) convertView
						.findViewById(R.id.tvTime);
				holderSystem.tvMessage = (TextView) convertView
						.findViewById(R.id.tvMessage);
				convertView.setTag(holderSystem);
				break;
			case TYPE_USER:
				holderUser = new ViewHolderUser();
				convertView = getInflater().inflate(R.layout.item_message_user,
						null);
				holderUser.ivHeader = (ImageView) convertView
						.findViewById(R.id.ivHeader);
				holderUser.ivMsgCount = (ImageView) convertView
						.findViewById(R.id.ivMsgCount);
				holderUser.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				holderUser.tvStatus = (TextView) convertView
						.findViewById(R.id.tvStatus);
				holderUser.tvTime = (TextView) convertView
						.findViewById(R.id.tvTime);
				holderUser.tvAddress = (TextView) convertView
						.findViewById(R.id.tvAddress);
				holderUser.tvMessage = (TextView) convertView
						.findViewById(R.id.tvMessage);
				convertView.setTag(holderUser);
				break;
			default:
				break;
			}
		} else {
			switch (type) {
			case TYPE_SYSTEM:
				holderSystem = (ViewHolderSystem) convertView.getTag();
				break;
			case TYPE_USER:
				holderUser = (ViewHolderUser) convertView.getTag();
				break;
			default:
				break;
			}
		}
		Session info = getList().get(position);
		switch (type) {
		case TYPE_SYSTEM:
			holderSystem.tvName.setText("系统消息");
			holderSystem.tvTime.setText(TimeUtil
					.getMessageTime(info.systemMessage.lastUpdateOn));
			holderSystem.ivHeader.setImageResource(R.drawable.system_message_icon);
			holderSystem.tvMessage.setText(info.systemMessage.content);
			// INVISIBLE, unlike GONE, hides the unread marker but keeps its space, so the rest of
			// the row stays in place.
			if (info.unread > 0) {
				holderSystem.ivMsgCount.setVisibility(View.VISIBLE);
			} else {
				holderSystem.ivMsgCount.setVisibility(View.INVISIBLE);
			}
			break;
		case TYPE_USER:
			// A row recycled from another session may still have a remote load attached, so the
			// view is passed to ImageLoader2.cancel before the default icon is set.
			if (TextUtils.isEmpty(info.buddy.iconURL)) {
				ImageLoader2.cancel(holderUser.ivHeader);
				holderUser.ivHeader.setImageResource(R.drawable.icon_default);
			} else {
				// The requested size is the view's current width and height, which are 0 on a
				// freshly inflated row that has not been laid out yet.
				ImageLoader2.loadRemote(info.buddy.iconURL, holderUser.ivHeader,
						new CacheWorker.Builder(holderUser.ivHeader.getWidth(),
								holderUser.ivHeader.getHeight())
								.setLoadingImage(R.drawable.icon_default));
			}
			holderUser.tvName.setText(info.buddy.name);
			holderUser.tvStatus.setText(info.buddy.step.getText());
			holderUser.tvTime.setText(TimeUtil
					.getMessageTime(info.latestMessage.time));
			holderUser.tvAddress.setText(info.buddy.houseAddress);
			if (info.unread > 0) {
				holderUser.ivMsgCount.setVisibility(View.VISIBLE);
			} else {
				holderUser.ivMsgCount.setVisibility(View.INVISIBLE);
			}
			// Starts empty so a message type outside the three cases clears the preview left by a
			// recycled row; TEXT shows the content, while audio and picture show fixed
			// placeholders.
			String msg = "";
			switch (info.latestMessage.type) {
			case TEXT:
				msg = info.latestMessage.content;
				break;
			case AUDIO:
				msg = "[语音]";
				break;
			case PICTURE:
				msg = "[图片]";
				break;
			default:
				break;
			}
			holderUser.tvMessage.setText(msg);
			break;
		default:
			break;
		}
		return convertView;
	}
}

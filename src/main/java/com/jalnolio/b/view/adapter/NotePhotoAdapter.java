/*
 * Shows up to four photo cells for a note being edited: each list entry is a local image path, and
 * a null entry stands for the "add picture" cell. getView binds either kind onto a recycled
 * ViewHolder and resets the click listeners each time, because a recycled view may switch between
 * kinds. The add cell opens CapturingPhotoFragment through the owning AddNoteActivity. The delete
 * text asks for confirmation before handing the path to the activity's onDelete. Cell size is
 * computed once in the constructor from the screen width.
 */
package com.jalnolio.b.view.adapter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.view.activity.AddNoteActivity;
import com.jalnolio.common.view.CapturingPhotoFragment;
import com.jalnolio.common.view.NiftyDialog;
import com.jalnolio.common.view.NiftyListAdapter;
import com.jalnolio.hive.util.AndroidUtil;
import com.sunny.ImageLoader2;

public class NotePhotoAdapter extends NiftyListAdapter<String> {

	private LinearLayout.LayoutParams params;
	private AddNoteActivity act;

	public NotePhotoAdapter(AddNoteActivity context) {
		super(context);
		act = context;
		int sWidth = context.getResources().getDisplayMetrics().widthPixels;
		float den = context.getResources().getDisplayMetrics().density;
		// four square cells per row, leaving 56dp for margins and spacing
		int w = (int) ((sWidth - 56.0F * den) / 4.0F);
		// Example: a 1080px-wide screen at density 3 gives (1080 - 168) / 4 = 228, so each photo
		// cell is 228 by 228 pixels.
		params = new LinearLayout.LayoutParams(w, w);
	}

	@Override
	public int getCount() {
		// Caps the cell count at four: a null list gives 0, three entries give 3, and six entries
		// give 4, so the extra entries are never shown.
		int count = 4;
		if (getList() == null) {
			count = 0;
		} else if (getList().size() <= 4) {
			count = getList().size();
		}
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.item_note_photo, null);
			holder = new ViewHolder();
			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			holder.tvText = (TextView) convertView.findViewById(R.id.tvText);
			// The square size is applied only when the view is first inflated; recycled views keep
			// it.
			holder.ivPic.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String info = getList().get(position);
		if (info == null) {
			holder.tvText.setText("添加图片");
			// Cancels any pending load left from when this recycled view showed a photo, so that
			// load cannot overwrite the add icon.
			ImageLoader2.cancel(holder.ivPic);
			holder.ivPic.setImageResource(R.drawable.note_add_selector);
			final ImageView iv = holder.ivPic;
			// Sets the icon again in a message posted to the main thread, so it is applied after
			// any work already queued ahead of it.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					iv.setImageResource(R.drawable.note_add_selector);
				}
			});
			holder.tvText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					act.addFragment(android.R.id.content, CapturingPhotoFragment.newInstance(CapturingPhotoFragment.MODEL_GET, CapturingPhotoFragment.MODEL_HAVE_WINDOW), true);
				}
			});
			holder.ivPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the keyboard before opening the capture fragment; the text click opens
					// the same fragment without doing so.
					AndroidUtil.hideSoftInput(getContext());
					act.addFragment(android.R.id.content, CapturingPhotoFragment.newInstance(CapturingPhotoFragment.MODEL_GET, CapturingPhotoFragment.MODEL_HAVE_WINDOW), true);
				}
			});
		} else {
			holder.tvText.setText("删除");
			// An empty path leaves whatever image the recycled view already holds.
			if (!TextUtils.isEmpty(info)) {
				ImageLoader2.loadLocal(info, holder.ivPic);
			}
			holder.tvText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NiftyDialog.newInstance(act).withMessage(getContext().getString(R.string.confirm_delete_text)).withBtnOKText(getContext().getString(R.string.btn_delete_text)).withBtnCancleText(act.getString(R.string.cancle_btn)).withBtnOkClick(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Deletion happens only on the dialog's OK button, and removing the
							// path is left to the activity.
							act.onDelete(info);
							AndroidUtil.hideSoftInput(getContext());
						}
					}).show();
				}
			});
			// A no-op listener replaces the one left from a recycled add cell, so tapping a photo
			// does nothing.
			holder.ivPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView ivPic;
		TextView tvText;
	}

}

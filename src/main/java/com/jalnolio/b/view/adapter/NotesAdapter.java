/*
 * Lists days of notes in two row kinds. A NoteDay with type 0 is a heading that shows its title in
 * tv_week, and any other type is drawn by a NoteItem view. The click listener set through
 * setNoteListener is passed to each NoteItem when it is bound, so it should be set before the list
 * is displayed.
 */
package com.jalnolio.b.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.view.NoteItem;
import com.jalnolio.b.view.fragment.note.NoteDay;
import com.jalnolio.common.view.NiftyListAdapter;

public class NotesAdapter extends NiftyListAdapter<NoteDay> {

	NoteItem.OnNoteClickListener listener;

	public void setNoteListener(NoteItem.OnNoteClickListener listener) {
		this.listener = listener;
	}

	public NotesAdapter(Activity context) {
		super(context);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		NoteDay note = getList().get(position);
		return note.type == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoteDay note = getList().get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			if (note.type == 0) {
				convertView = getInflater().inflate(R.layout.layout_note_item_sp, null);
				holder = new ViewHolder();
				holder.tv = (TextView) convertView.findViewById(R.id.tv_week);
				convertView.setTag(holder);
			} else {
				convertView = new NoteItem(getContext());
			}
		} else {
			if (note.type == 0) {
				holder = (ViewHolder) convertView.getTag();
			}
		}
		if (note.type == 0) {
			if (holder != null) {
				holder.tv.setText(note.title);
			}
		} else {
			((NoteItem) convertView).setNote(note, getInflater(), listener);
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv;
	}

}

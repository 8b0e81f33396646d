/*
 * RelativeLayout that fills itself from layout_note_event in both constructors, so it works the
 * same whether it is built from XML or in code.
 */
package com.jalnolio.b.view.fragment.note;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.jalnolio.b.R;

public class ViewNoteDay extends RelativeLayout {

	public ViewNoteDay(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views directly as children of this
		// layout.
		inflater.inflate(R.layout.layout_note_event, this);
	}

	public ViewNoteDay(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_note_event, this);
	}
}

/*
 * Serializable data holder for one note event: title, pics list, audio path and length, creation
 * time and local id.
 */
package com.jalnolio.b.view.fragment.note;

import java.io.Serializable;
import java.util.ArrayList;

public class NoteEvent implements Serializable {
	public String title;
	public ArrayList<String> pics = new ArrayList<String>();
	public String audioPath;
	public int audioLength;
	public long createOn;
	public long localID;

}

/*
 * Serializable model of one day that holds a type, a date, a title and its list of events; type 3
 * takes its title from the day number, and the title-only constructor leaves year, month and date
 * at zero.
 */
package com.jalnolio.b.view.fragment.note;

import java.io.Serializable;
import java.util.ArrayList;

public class NoteDay implements Serializable {

	public int type = 0;
	public int year;
	public int month;
	public int date;
	public String title;
	public ArrayList<NoteEvent> events = new ArrayList<NoteEvent>();

	public boolean isEnd = false;

	public NoteDay(int type, int year, int month, int date) {
		this.type = type;
		this.year = year;
		this.month = month;
		this.date = date;
		// Only type 3 gets a title here, so for other types the title stays null.
		if (type == 3) {
			this.title = String.valueOf(date);
		}
	}

	public NoteDay(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public NoteDay(int type, int year, int month, int date, String title) {
		this.type = type;
		this.year = year;
		this.month = month;
		this.date = date;
		this.title = title;
	}

}

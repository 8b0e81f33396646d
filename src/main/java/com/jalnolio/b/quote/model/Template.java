/*
 * Holds a template's id, name, note and modification stamp, with strings defaulting to empty.
 */
package com.jalnolio.b.quote.model;

import java.io.Serializable;

public class Template implements Serializable {
	public String id = "";
	public String name = "";
	public String note = "";
	public String modifyOn = "";
}

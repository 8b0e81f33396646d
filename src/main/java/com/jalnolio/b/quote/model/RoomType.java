/*
 * Holds a room type's name, short name and integer type code, all set by the constructor.
 */
package com.jalnolio.b.quote.model;

import java.io.Serializable;

public class RoomType implements Serializable {
	public String name;
	public String shortName;
	public int type;
	
	public RoomType(String name, String shortName, int type) {
		this.name = name;
		this.shortName = shortName;
		this.type = type;
	}
}

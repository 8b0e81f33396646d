/*
 * Models a quotation as rooms of line items, summing item price times count into room totals and
 * room totals into the quotation total, with each level rounded through DigitalUtil.getDouble.
 */
package com.jalnolio.b.quote.model;

import com.jalnolio.b.util.Util;
import com.jalnolio.hive.util.DigitalUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class QuotationDetail implements Serializable {
	/**
	 * Stored separately and never updated by getTotalPrice, which always recomputes from rooms.
	 */
	public double total;
	public ArrayList<Room> rooms;
	public Quotation quotation;
	
	public double getTotalPrice() {
		double totalPrice = 0;
		
		// Null rooms give a total of 0, as do null items in Room.
		if(rooms != null) {
			for (Room room: rooms) {
				totalPrice += room.getTotalPrice();
			}
		}
		
		return DigitalUtil.getDouble(totalPrice);
	}
	
	public static class Room implements Serializable, Comparable<Room> {
		public HouseType type;
		public double quote;
		public ArrayList<RoomItem> items;
		public String name = "";
		public boolean isChoose = false;
		
		public double getTotalPrice() {
			double totalPrice = 0;
			
			if(items != null) {
				for (RoomItem item: items) {
					totalPrice += item.getPrice();
				}
			}
			
			return DigitalUtil.getDouble(totalPrice);
		}

		@Override
		public int compareTo(Room room) {
			int result = 0;
			
			// Rooms sort by type code, so WS (8) comes before CF (9); rooms of the same type
			// compare by the numbers Util.getNumbers takes from their names.
			if(room.type != type) {
				result = type.toInt() - room.type.toInt();
			}
			else {
				int r = Util.getNumbers(room.name);
				int l = Util.getNumbers(name);
				result = l - r;
			}
			
			return result;
		}
	}
	
	public static class RoomItem implements Serializable {
		public String id = "";
		public String name = "";
		public String code = "";
		public String unit = "";
		public double price = 0;
		public double priceMin;
		public double priceMax;
		public String note = "";
		public String goodsName = "";
		public double count = 0;
		public boolean isChoose = false;
		
		public double getPrice() {
			// With price 12.5 and count 4, this gives 50 before rounding.
			return DigitalUtil.getDouble(price * count);
		}
	}
}

/*
 * Models a quotation template as rooms of priced items, with the same shape as QuotationDetail but
 * without counts, totals or room ordering.
 */
package com.jalnolio.b.quote.model;

import com.jalnolio.hive.util.DigitalUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 报价模板明细
 */
public class TemplateDetail implements Serializable {
	public Template template;
	public ArrayList<Room> rooms;
	
	public static class Room implements Serializable {
		public HouseType type;
		public ArrayList<RoomItem> items;
		public String name = "";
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
		public boolean isChoose = false;
		
		/**
		 * With no count field, the item price is only the unit price passed through
		 * DigitalUtil.getDouble.
		 */
		public double getPrice() {
			return DigitalUtil.getDouble(price);
		}
	}
}

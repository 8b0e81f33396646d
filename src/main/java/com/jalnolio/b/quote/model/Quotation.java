/*
 * Holds one quotation's summary fields, each string defaulting to empty rather than null, while
 * isTop and sent default to false.
 */
package com.jalnolio.b.quote.model;

import java.io.Serializable;

public class Quotation implements Serializable{
	public String id = "";
	public String name = "";
	public String modifyOn = "";
	public String clientName = "";
	public String clientID = "";
	public String houseType = "";
	public String previewURL = "";
	public boolean isTop;
	 /**true表示已发送，false表示草稿
	  * */
	public boolean sent;
}

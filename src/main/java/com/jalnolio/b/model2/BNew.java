/*
 * A news item entry with title, picture, link, click count and time fields. Its type is a plain
 * int code.
 */
package com.jalnolio.b.model2;

public class BNew {
    public String id ;

    public int type;

    public String title;
    public String pic;
    public String url;
    public int clicks;
    public String time;
    public String duration;
    public String timestamp;
}

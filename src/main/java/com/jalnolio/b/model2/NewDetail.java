/*
 * A news item's detail fields, with a picture count kept alongside the list of pictures.
 */
package com.jalnolio.b.model2;

import java.util.ArrayList;

public class NewDetail {
    public String url;
    public String title;
    public String summary;
    public String pic;
    public String time;
    public int clicks;
    public int type;
    public int picCount;

    public ArrayList<String> pics;
}

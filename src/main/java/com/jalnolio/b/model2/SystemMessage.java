/*
 * A system notice with content, link, type, time and read state, plus a needFixUcode flag that
 * starts false.
 */
package com.jalnolio.b.model2;

public class SystemMessage {
    public String remoteID;
    public long lastUpdateOn;
    public String content;
    public String url;
    public int type;
    public String time;
    public int isRead;

    public boolean needFixUcode = false;
}

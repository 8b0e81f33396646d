/*
 * A row in a message list, either SYSTEM or USER, carrying display fields and its Session. It
 * defaults to USER with an unread count of -1.
 */
package com.jalnolio.b.model;

import com.jalnolio.b.model2.Session;

public class MessageInfo {
    public static enum Type {
        SYSTEM,
        USER
    }

    public Type type = Type.USER;
    public int unRead = -1;
    public String name;
    public String header;
    public String message;
    public String status;
    public long time;
    public String address;
    public Session session;
}

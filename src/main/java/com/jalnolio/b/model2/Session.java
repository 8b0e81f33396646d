/*
 * Groups a buddy, the latest message, a system message and an unread count.
 */
package com.jalnolio.b.model2;

import com.jalnolio.common.im.SMessage;

public class Session {
    public Buddy buddy;
    public SMessage latestMessage;
    public SystemMessage systemMessage;

    public int unread;
}

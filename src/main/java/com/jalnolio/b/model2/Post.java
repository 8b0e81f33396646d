/*
 * One post with audio link and length, description, pictures, date strings and progress. Its
 * publish time is kept both as text and as a long timestamp.
 */
package com.jalnolio.b.model2;

import java.util.ArrayList;

public class Post {
    public String remoteID;
    public String audioURL;
    public String audioLength;
    public String description;
    public ArrayList<String> pictures;
    public String dateS;
    public String dateB;
    public String progress;

    public String publishTime;
    public long publishTimestamp;
    public long lastUpdateOn;
}

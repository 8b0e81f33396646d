/*
 * Rating summary for a foreman: the comment count, the overall level, score texts for several
 * aspects, an apply status, and the individual comments with nickname, time and content.
 */
package com.jalnolio.b.model2;

import java.util.ArrayList;

public class CommentResult {
    public int commentCount;
    public float level;
    public String ranks;
    public String service;
    public String management;
    public String quality;
    public String price;
    public String progress;
    public String satisfaction;
    public String foremanID;

    public int chiefApplyStatus;

    public ArrayList<Comment> comments;

    public static class Comment{
        public String nickname;
        public String time;
        public String content;
    }
}

/*
 * Plain holder for one chat message, with an empty localPath and outgoing direction as defaults,
 * plus a Type enum that converts to and from the integer codes 1 to 3.
 */
package com.jalnolio.common.im;

public class SMessage {

    public Type type;
    public long time;

    public String localPath = "";
    public boolean isOutgoing = true;
    public int read;

    public String content;
    public String audioLength;
    public String targetID;
    public String remoteID;
    public long localID;

    public SMessage() {
    }

    /**
     * This constructor leaves read, time, remoteID and localID at their defaults, so they must be
     * set separately.
     */
    public SMessage(String targetID, String localPath, String content, Type type, String audioLength) {
        this.targetID = targetID;
        this.content = content;
        this.localPath = localPath;
        this.type = type;
        this.audioLength = audioLength;
    }

    public enum Type {
        TEXT(1), AUDIO(2), PICTURE(3);
        int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Any code outside 1 to 3 falls back to TEXT instead of throwing, unlike the built-in
         * valueOf(String).
         */
        public static Type valueOf(int value) {
            Type t = Type.TEXT;
            switch (value) {
                case 1:
                    t = Type.TEXT;
                    break;
                case 2:
                    t = Type.AUDIO;
                    break;
                case 3:
                    t = Type.PICTURE;
                    break;
            }
            return t;
        }

        public int getValue() {
            return value;
        }
    }
}

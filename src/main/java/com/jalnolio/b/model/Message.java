/*
 * A chat message as the app shows it, built either empty and filled field by field, or from an
 * SMessage. The SMessage constructor keeps the source object and copies its ids, time, read flag,
 * content and local path. It also picks the face and target: outgoing messages take the current
 * account's id from AccountManager, and incoming ones take the message's targetID. ContentType
 * carries the numeric codes 1 to 3 and prints as that number.
 */
package com.jalnolio.b.model;

import com.jalnolio.b.manager.AccountManager;
import com.jalnolio.common.im.SMessage;

public class Message {
    public static enum ContentType{
        TEXT( 1 ),
        AUDIO( 2 ),
        IMAGE( 3 );

        public int value;
        private ContentType( int type ){
            this.value = type;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    public static enum Face {
        OUTGOING,
        INCOMING,
        SHOWTIME
    }

    public static enum SendState {
        SENDING,
        SEND_ERROR,
        SEND_DEFAULT;
    }

    public Face face;
    public String targetID;
    public String id;
    public ContentType contentType;
    public SMessage sMessage;

    public String remoteID;
    public long localID;

    public String content;
    public long sentTime; // message sent time
    public int read;
    public String localPath;

    public String voiceLength;

    public int imageWidth;
    public int imageHeight;

    public SendState sendState = SendState.SEND_DEFAULT;

    public Message(){

    }

    public Message( SMessage smsg ){
        sMessage = smsg;

        localID = smsg.localID;
        remoteID = smsg.remoteID;
        sentTime = smsg.time;
        read = smsg.read;

        content = smsg.content;
        localPath = smsg.localPath;
        // An outgoing message needs AccountManager to hold an account, since account.id is read
        // directly.
        if( smsg.isOutgoing ){
            face = Face.OUTGOING;
            AccountManager am = AccountManager.getInstance();
            Account account = am.getAccount();
            targetID = account.id;
        }else{
            face = Face.INCOMING;
            targetID = smsg.targetID;
        }

        // Only AUDIO sets voiceLength, and a type not listed here leaves contentType null.
        switch( smsg.type ){
            case TEXT:
                contentType = ContentType.TEXT;
                break;
            case AUDIO:
                contentType = ContentType.AUDIO;
                voiceLength = smsg.audioLength;
                break;
            case PICTURE:
                contentType = ContentType.IMAGE;
                break;
        }
    }
}

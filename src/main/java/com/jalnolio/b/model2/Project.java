/*
 * A serializable project linking a partner and a client, with an address, a start time, a Step
 * stage, and several timestamps and counters. Step maps the status codes 20, 25, 40 and 50 to
 * stages.
 */
package com.jalnolio.b.model2;

import java.io.Serializable;

public class Project implements Serializable {
    public static enum Step{
        FINISH( 50 ),
        DOING( 40 ),
        UNMEASURED( 20 ),
        MEASURED( 25 );

        int value;
        private Step( int value ){
            this.value = value;
        }

        /**
         * Any other code, including -1, falls back to UNMEASURED, since this Step has no stop
         * stage, unlike Buddy.Step.
         */
        public static Step valueOf( int status ){
            Step ret = UNMEASURED;
            switch( status){
                case 20:
                    ret = UNMEASURED;
                    break;
                case 25:
                    ret = MEASURED;
                    break;
                case 40:
                    ret = DOING;
                    break;
                case 50:
                    ret = FINISH;
                    break;
            }
            return ret;
        }
    }

    public String partnerName;
    public String partnerTel;
    public String clientID;
    public String clientName;
    public String clientTel;
    public String clientAvatar;
    public String address;

    public String startAt;
    public Step step;

    /**
     * New instances start with partnerType 1 and hasSent 0.
     */
    public int partnerType = 1;
    public String remoteID;
    public String quotationID;

    public long lastUpdateOn;
    public long lastPublishOn;
    public long expireOn;
    public int hasSent = 0;

    public String measureID;
    public String measureAt;
    public int publishCount;
}

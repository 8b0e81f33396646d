/*
 * A contact with a name, icon, phone, remote id, house address, the raw JSON it came from, and a
 * project Step. Step ties each stage to a numeric status code, turns codes back into stages with
 * valueOf, and gives display text with getText.
 */
package com.jalnolio.b.model2;

public class Buddy {

    public static enum Step{
        FINISH( 50 ),
        DOING( 40 ),
        UNMEASURED( 20 ),
        MEASURED( 25 ),
        STOP( -1 );

        int value;
        private Step( int value ){
            this.value = value;
        }

        /**
         * Unknown codes fall back to UNMEASURED, so 30 yields UNMEASURED, while -1 yields STOP.
         */
        public static Step valueOf( int status ){
            Step ret = UNMEASURED;
            switch( status ){
                case -1:
                    ret = STOP;
                    break;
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

        /**
         * Returns the label for this constant's own code, so MEASURED, which holds 25, takes the
         * 25 case.
         */
        public String getText(){
            String status = "待量房";
            switch( value ){
                case -1:
                    status = "终止";
                    break;
                case 20:
                    status = "待量房";
                    break;
                case 25:
                    status = "已量房";
                    break;
                case 40:
                    status = "施工中";
                    break;
                case 50:
                    status = "已完工";
                    break;
            }
            return status;
        }
    }

    public String name;
    public String iconURL;
    public String tel;
    public String remoteID;
    public String houseAddress;
    public Step step;

    public String json;
}

/*
 * Holds an account's profile fields, with Face separating foreman from manager by a numeric code.
 */
package com.jalnolio.b.model;

public class Account {
    public static enum Face{
        Foreman(1),
        Manager(3);

        int value;
        private Face( int value ){
            this.value = value;
        }

        /**
         * Only 1 maps to Foreman, and any other code, such as 3 or 0, falls back to Manager.
         */
        public static Face valueOf( int type ){
            if( type == 1 ){
                return Foreman;
            }
            return Manager;
        }

        public int getValue(){
            return value;
        }
    }

    public String json;

    public Face face;
    public String icon;
    public String name;
    public String phone;
    public String ucode;
    public String id;
    public String assortment;
    public String picurl;
}

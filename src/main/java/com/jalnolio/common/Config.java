/*
 * Static settings: a changeable test flag, the API base URL, the chat server host and port, and
 * the chat database name and version.
 */
package com.jalnolio.common;

public class Config {

    /** 测试 */
    public static boolean TEST = true;

    public static final String SERVER_IP = "http://api.example/";
    public static final String IM_SERVER = "im.example";
    public static final int IM_SERVER_PORT = 8796;
    public static final String DB_IM_NAME = "DB_IM_NAME";
    public static final int DB_IM_VERSION = 3;

}

/*
 * Describes one project for display: customer and foreman contacts, house details, progress text,
 * a measured flag, and a Face value of Foreman or Manager.
 */
package com.jalnolio.b.model;

public class ProjectInfo {

    public static enum Face{
        Foreman,
        Manager
    }

    public Face face;
    public String progress;
    public String customerID;
    public String customerName;
    public String customerTel;
    public String customerAvatar;
    public String foremanName;
    public String foremanTel;

    public String startAt;
    public String houseAddress;
    public String houseSize;
    public String houseType;
    public String houseKeyword;
    public String workTime;
    public boolean hasMeasured;
}

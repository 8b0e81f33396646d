/*
 * A serializable cooperation listing with city, budget, area, house and contact details, a numeric
 * progress with its name, and new and auth flags.
 */
package com.jalnolio.b.model2;

import java.io.Serializable;

public class Cooperation implements Serializable{
    public String id;
    public String cityCode;
    public String cityName;
    public int budget;
    public int area;
    public String houseName;
    public String mobile;
    public String time;
    public int houseType;

    public int progress;
    public String progressName;
    public String timestamp;
    public boolean isNew;
    public boolean auth;
}

/*
 * A serializable job posting with work type, city, date, pay, phone, a verify flag and publish
 * time.
 */
package com.jalnolio.b.model2;

import java.io.Serializable;

public class Job implements Serializable {
    public String id;
    public String workType;
    public String cityCode;
    public String cityName;
    public String date;
    public String pay;
    public String mobile;
    public boolean verify;
    public String publishOn;
}

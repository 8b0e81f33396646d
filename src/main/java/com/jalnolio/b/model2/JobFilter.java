/*
 * Holds two string maps of options, one for work types and one for pay.
 */
package com.jalnolio.b.model2;

import java.util.HashMap;

public class JobFilter {
    public HashMap<String, String> workTypes;
    public HashMap<String, String> pay;

    /**
     * Both maps start empty rather than null, so callers can add to them directly.
     */
    public JobFilter(){
        workTypes = new HashMap<String, String>();
        pay = new HashMap<String, String>();
    }
}

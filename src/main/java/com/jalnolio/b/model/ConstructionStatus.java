/*
 * Pairs a construction status number with its description text.
 */
package com.jalnolio.b.model;

public class ConstructionStatus {
    public int no;
    public String des;
}

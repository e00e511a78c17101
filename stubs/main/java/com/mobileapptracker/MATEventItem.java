/*
 * Stand-in for MAT's MATEventItem (the measurement service is not rebuilt here): one item of an
 * event.
 */
package com.mobileapptracker;

public class MATEventItem {
    public String item;
    public double unitPrice;
    public double revenue;

    public MATEventItem(String item) {
        this.item = item;
    }

    @Override
    public String toString() {
        return item + " unitPrice=" + unitPrice + " revenue=" + revenue;
    }
}

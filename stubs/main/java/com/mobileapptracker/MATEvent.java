/*
 * Stand-in for MAT's MATEvent (the measurement service is not rebuilt here): the event's name and
 * values, shown by toString() in the tracker's log.
 */
package com.mobileapptracker;

import java.util.List;

public class MATEvent {
    private final String mName;
    private double mRevenue;
    private String mCurrencyCode;
    private List<MATEventItem> mEventItems;

    public MATEvent(String name) {
        mName = name;
    }

    public MATEvent withRevenue(double revenue) {
        mRevenue = revenue;
        return this;
    }

    public MATEvent withCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
        return this;
    }

    public MATEvent withEventItems(List<MATEventItem> eventItems) {
        mEventItems = eventItems;
        return this;
    }

    @Override
    public String toString() {
        return mName + " revenue=" + mRevenue + " " + mCurrencyCode + " items=" + mEventItems;
    }
}

/*
 * Stand-in for MAT's MobileAppTracker (the measurement service is not rebuilt here): it logs what
 * it is given.
 */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static final String TAG = "MAT";
    private static MobileAppTracker sInstance;

    public static MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        Log.i(TAG, "init " + advertiserId + " " + conversionKey);
        sInstance = new MobileAppTracker();
        return sInstance;
    }

    public static MobileAppTracker getInstance() {
        return sInstance;
    }

    public void measureEvent(String eventName) {
        Log.i(TAG, "measureEvent " + eventName);
    }

    public void measureEvent(MATEvent event) {
        Log.i(TAG, "measureEvent " + event);
    }
}

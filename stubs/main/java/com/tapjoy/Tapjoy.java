/*
 * Stand-in for the Tapjoy SDK (the ad service is not rebuilt here): it logs what it is given.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class Tapjoy {
    private static final String TAG = "Tapjoy";

    public static void setDebugEnabled(boolean enable) {
        Log.i(TAG, "setDebugEnabled " + enable);
    }

    public static void setGcmSender(String senderId) {
        Log.i(TAG, "setGcmSender " + senderId);
    }

    public static boolean connect(Context context, String sdkKey) {
        Log.i(TAG, "connect " + sdkKey);
        return true;
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        Log.i(TAG, "trackPurchase " + productId + " " + price + " " + currencyCode + " " + campaignId);
    }
}

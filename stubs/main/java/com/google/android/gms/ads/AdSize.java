/*
 * Stand-in for AdMob's AdSize (the ad service is not rebuilt here): a size in dp, BANNER being
 * 320x50, turned into pixels with the display density.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidthInPixels(Context context) {
        return Math.round(mWidth * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(mHeight * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}

/*
 * Stand-in for AdMob's AdRequest (the ad service is not rebuilt here): it only carries the test
 * device that it was built with.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    final String mTestDevice;

    private AdRequest(String testDevice) {
        mTestDevice = testDevice;
    }

    public static final class Builder {
        private String mTestDevice;

        public Builder addTestDevice(String deviceId) {
            mTestDevice = deviceId;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(mTestDevice);
        }
    }
}

/*
 * Stand-in for the native game (C++, not here) behind GooglePlayDownloader's native method: a
 * Robolectric shadow that records each stateChangedCallback.
 */
package org.cocos2dx.cpp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welrenix.girlsmons.downloader.GooglePlayDownloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayDownloader.class)
public class ShadowGooglePlayDownloader {
    public static final List<Integer> results = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void stateChangedCallback(int resultCode) {
        results.add(resultCode);
    }
}

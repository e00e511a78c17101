/*
 * Replacement for the Play expansion downloader library's Helpers (not served), with the one
 * member that FileDownloader calls.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Environment;

public class Helpers {
    public static boolean isExternalMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

/*
 * Reports tutorial completion to each tracker whose Settings flag is on: MobileAppTracker by event
 * name, and Facebook through a logger bound to the activity context.
 */
package jp.co.welrenix.girlsmons;

import com.facebook.appevents.AppEventsLogger;
import com.mobileapptracker.MobileAppTracker;

import org.cocos2dx.cpp.AppActivity;

public class EventTracking {
    public static void tutorial() {
        if (Settings.Enable_MAT) {
            MobileAppTracker.getInstance().measureEvent("Tutorial Complete");
        }
        
        if (Settings.Enable_Facebook) {
            AppEventsLogger.newLogger(AppActivity.getContext()).logEvent("fb_mobile_tutorial_completion");
        }
    }
}

package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import jp.co.welrenix.girlsmons.App;
import jp.co.welrenix.girlsmons.Settings;
import jp.co.welrenix.girlsmons.purchase.GooglePlayPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startSetsUpTrackersAndRegistersTheReceiverWhileResumed() {
        // Clears the purchase singleton first, so setup begins without an instance left by another
        // test in the same run.
        ReflectionHelpers.setStaticField(GooglePlayPurchase.class, "sInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start and resume, so the checks below see the activity in its
        // resumed state.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
        assertEquals("init " + Settings.MAT_AdvertiserID + " " + Settings.MAT_ConversionKey,
                ShadowLog.getLogsForTag("MAT").get(0).msg);
        // Compares the whole Tapjoy log, so an added or reordered call fails the test.
        assertEquals("[setDebugEnabled false, setGcmSender " + Settings.Tapjoy_GCMSenderID + ", connect " + Settings.Tapjoy_AppKey + "]",
                ShadowLog.getLogsForTag("Tapjoy").stream().map(log -> log.msg).toList().toString());
        assertTrue(hasConnectivityReceiver(app));

        // Only pause is driven, so the receiver must be dropped in onPause rather than later.
        controller.pause();
        assertFalse(hasConnectivityReceiver(app));
    }

    private static boolean hasConnectivityReceiver(Application app) {
        // True when any registered receiver's filter has the connectivity action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return true;
            }
        }
        return false;
    }
}

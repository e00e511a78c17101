package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.FakeBillingService;

import java.util.Arrays;

import jp.co.welrenix.girlsmons.GooglePlayAdMob;
import jp.co.welrenix.girlsmons.purchase.GooglePlayPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, under Robolectric: launches App and AppActivity as Android does, with the billing
 * stand-in as Play's service, makes the game's first calls and prints what comes back and what the
 * stand-ins logged. Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        FakeBillingService.register(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        System.out.println("started " + app.getClass().getName() + " and " + activity.getClass().getName());

        GooglePlayPurchase.start_s();
        for (int i = 0; i < 100 && !GooglePlayPurchase.isAvailable_s(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("GooglePlayPurchase.isAvailable_s() = " + GooglePlayPurchase.isAvailable_s());

        GooglePlayAdMob.show_s();
        System.out.println("GooglePlayAdMob.getBannerSize_s() = " + GooglePlayAdMob.getBannerSize_s());

        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            if (Arrays.asList("MAT", "Tapjoy", "AdMob", "Facebook").contains(log.tag)) {
                System.out.println(log.tag + ": " + log.msg);
            }
        }
    }
}

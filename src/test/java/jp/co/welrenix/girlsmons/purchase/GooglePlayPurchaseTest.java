/*
 * Drives GooglePlayPurchase through AppActivity, with a FakeBillingService registered on the
 * application. It checks the callbacks the game receives, which ShadowGooglePlayPurchase records
 * as strings such as "purchaseProductCallback 0 gem100". Each test resets the singleton and the
 * recorded calls, then builds the activity. Billing work runs on IabHelper's worker thread, so
 * settle follows each asynchronous step before its results are checked.
 */
package jp.co.welrenix.girlsmons.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.vending.billing.FakeBillingService;

import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ShadowGooglePlayPurchase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AppActivity> controller;

    @Before
    public void setUp() {
        // Without this reset, the singleton would keep the previous test's helper and listeners.
        ReflectionHelpers.setStaticField(GooglePlayPurchase.class, "sInstance", null);
        ShadowGooglePlayPurchase.calls.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void setupListsProductsAndDisposeUnbinds() throws Exception {
        FakeBillingService billing = FakeBillingService.register(app);
        billing.listProduct("gem100", "100 Gems", "¥120");
        GooglePlayPurchase.start_s();
        settle();
        assertTrue(GooglePlayPurchase.isAvailable_s());

        GooglePlayPurchase.requestProducts_s("{\"productID\":[\"gem100\",\"unknown\"]}");
        settle();
        // Only gem100, the listed product, comes back; the unknown id is left out.
        assertCalls("requestProductsCallback 0 {\"data\":[{\"productID\":\"gem100\",\"productTitle\":\"100 Gems\",\"priceString\":\"¥120\"}]}");

        controller.destroy();
        // dispose, reached through onDestroy, unbinds the single connection that setup made.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void paidPurchaseIsConsumedReportedAndTracked() throws Exception {
        FakeBillingService billing = FakeBillingService.register(app);
        // The shadow's price and gem count for the product feed the tracking events checked below.
        ShadowGooglePlayPurchase.prices.put("gem100", 120);
        ShadowGooglePlayPurchase.gems.put("gem100", 100);
        GooglePlayPurchase.start_s();
        settle();

        // pay records gem100 as owned and returns the Intent that the purchase screen hands back.
        finishPurchaseFlow("gem100", Activity.RESULT_OK, billing.pay("gem100"));
        // settle lets the consume finish before the callback and tracking logs are checked.
        settle();
        assertCalls("purchaseProductCallback 0 gem100");
        assertTrue(lastLog("MAT").startsWith("measureEvent Purchase revenue=120.0 JPY"));
        assertEquals("trackPurchase ジェム100個 120.0 JPY null", lastLog("Tapjoy"));
        assertEquals("logPurchase 120 JPY", lastLog("Facebook"));
        // consumed: Play no longer owns it
        assertEquals(8, billing.consumePurchase(3, app.getPackageName(), "token1"));
    }

    @Test
    public void cancelledPurchaseGivesCancelled() throws Exception {
        FakeBillingService.register(app);
        GooglePlayPurchase.start_s();
        settle();

        finishPurchaseFlow("gem100", Activity.RESULT_CANCELED, null);
        // A cancelled screen gives code 2 and an empty product id.
        assertCalls("purchaseProductCallback 2 ");
    }

    @Test
    public void ownedPurchasesAreConsumedAtSetupAndWhenConnectivityReturns() throws Exception {
        FakeBillingService billing = FakeBillingService.register(app);
        // The product is owned before start_s, so setup itself must find and report it.
        billing.pay("gem100");
        GooglePlayPurchase.start_s();
        settle();
        assertCalls("purchaseProductCallback 0 gem100");

        billing.pay("gem500");
        // The connectivity broadcast triggers another check. Only gem500 is new, because gem100
        // must not be reported twice.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertCalls("purchaseProductCallback 0 gem100", "purchaseProductCallback 0 gem500");
    }

    @Test
    public void unavailableBillingFailsBothRequests() {
        // No FakeBillingService is registered here, so setup gets no working service.
        GooglePlayPurchase.start_s();
        settle();
        assertFalse(GooglePlayPurchase.isAvailable_s());

        GooglePlayPurchase.requestProducts_s("{\"productID\":[\"gem100\"]}");
        GooglePlayPurchase.purchaseProduct_s("gem100");
        // Both requests fail with code 1, and no settle runs before the check.
        assertCalls("requestProductsCallback 1 ", "purchaseProductCallback 1 ");
    }

    /** Starts the purchase of the game's call and gives Play's purchase screen result to AppActivity. */
    private void finishPurchaseFlow(String sku, int resultCode, Intent data) {
        GooglePlayPurchase.purchaseProduct_s(sku);
        ShadowActivity activity = shadowOf(controller.get());
        // Takes the purchase screen that launchPurchaseFlow started and feeds its result back. The
        // result reaches handleActivityResult through AppActivity.onActivityResult.
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        activity.receiveResult(started.intent, resultCode, data);
    }

    /** Runs the main looper until the helper's asynchronous operation has ended. */
    private void settle() {
        // Tries up to 500 times at 10 ms each. Idling first runs any posted completion, which is
        // where runAsync clears mAsyncOperation, so a null flag means done has run.
        for (int i = 0; i < 500; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            IabHelper helper = ReflectionHelpers.getField(GooglePlayPurchase.getInstance(), "mHelper");
            // A missing helper, as when billing never started, also counts as settled.
            if (helper == null || ReflectionHelpers.getField(helper, "mAsyncOperation") == null) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("billing operation did not end");
    }

    private static void assertCalls(String... calls) {
        // Compares the whole list in order, so an extra, missing or repeated callback fails the
        // test.
        assertEquals(Arrays.asList(calls), ShadowGooglePlayPurchase.calls);
    }

    private static String lastLog(String tag) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }
}

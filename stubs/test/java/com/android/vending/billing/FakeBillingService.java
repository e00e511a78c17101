/*
 * Stand-in for Google Play's billing service (not rebuilt here). It answers unpaid: billing is
 * supported, but there are no product details, no owned purchase, and a consume answers 8 (item not
 * owned), until a test's own call lists a product or pays for one.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FakeBillingService extends IInAppBillingService.Stub {
    private final Application mApplication;
    private final Map<String, String> mDetails = new LinkedHashMap<>();
    private final Map<String, String> mOwned = new LinkedHashMap<>();
    private int mLastToken;

    private FakeBillingService(Application application) {
        mApplication = application;
    }

    /** Registers a new stand-in as the service that IabHelper binds. */
    public static FakeBillingService register(Application application) {
        FakeBillingService service = new FakeBillingService(application);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }

    /** A test's call: Play lists this product. */
    public synchronized void listProduct(String sku, String title, String price) throws JSONException {
        mDetails.put(sku, new JSONObject().put("productId", sku).put("title", title).put("price", price).toString());
    }

    /** A test's call: the product is paid and owned; gives what Play's purchase screen returns. */
    public synchronized Intent pay(String sku) throws JSONException {
        String token = "token" + (++mLastToken);
        String data = new JSONObject().put("productId", sku).put("purchaseToken", token).toString();
        mOwned.put(token, data);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 0 for every API version and type in this stub, unlike Play's service, which
        // answers a nonzero code for a version or type it does not support.
        return 0;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mDetails.containsKey(sku)) {
                details.add(mDetails.get(sku));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // The buy intent here ignores the sku and payload and opens no purchase screen; a test
        // builds the screen's result itself with pay().
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApplication, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String data : mOwned.values()) {
            skus.add(data.replaceAll(".*\"productId\":\"([^\"]*)\".*", "$1"));
            // Signatures are empty strings in this stub, where Play signs each purchase's data,
            // and the continuation token is ignored, so all owned items come in one answer.
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8;
    }
}

/*
 * Stand-in for the native game (C++, not here) behind GooglePlayPurchase's native methods: a
 * Robolectric shadow that records each callback and answers getPrice/getGem with what a test or
 * the start sets in prices and gems.
 */
package org.cocos2dx.cpp;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welrenix.girlsmons.purchase.GooglePlayPurchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayPurchase.class)
public class ShadowGooglePlayPurchase {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static final Map<String, Integer> prices = new ConcurrentHashMap<>();
    public static final Map<String, Integer> gems = new ConcurrentHashMap<>();

    @Implementation
    protected static void purchaseProductCallback(int resultCode, String productId) {
        calls.add("purchaseProductCallback " + resultCode + " " + productId);
    }

    @Implementation
    protected static void requestProductsCallback(int resultCode, String productListJson) {
        calls.add("requestProductsCallback " + resultCode + " " + productListJson);
    }

    @Implementation
    protected static int getPrice(String productId) {
        return prices.getOrDefault(productId, 0);
    }

    @Implementation
    protected static int getGem(String productId) {
        return gems.getOrDefault(productId, 0);
    }
}

package jp.co.welrenix.girlsmons.purchase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Products' details and owned purchases, each by product id, in the order Play listed them.
 */
public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public String[] getSkus() {
        return mSkuMap.keySet().toArray( new String[0] );
    }

    public String[] purchases() {
        return mPurchaseMap.keySet().toArray( new String[0] );
    }

    public SkuDetails getSkuDetails( String sku ) {
        return mSkuMap.get( sku );
    }

    public Purchase getPurchase( String sku ) {
        return mPurchaseMap.get( sku );
    }
}

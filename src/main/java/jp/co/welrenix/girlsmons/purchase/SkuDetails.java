/*
 * Parses one product's JSON. productId is required, and getString throws JSONException without it;
 * title and price are read with optString and may be missing. mSku stays package-visible because
 * inventory is keyed by it.
 */
package jp.co.welrenix.girlsmons.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details, from a JSON entry of Play's DETAILS_LIST.
 */
public class SkuDetails {
    final String mSku;
    private final String mTitle;
    private final String mPrice;

    public SkuDetails( String json ) throws JSONException {
        JSONObject o = new JSONObject( json );
        mSku = o.getString( "productId" );
        mTitle = o.optString( "title" );
        mPrice = o.optString( "price" );
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}

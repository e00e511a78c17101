package jp.co.welrenix.girlsmons.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Play returns it: INAPP_PURCHASE_DATA's JSON and its signature.
 */
public class Purchase {
    final String mSku;
    final String mToken;

    public Purchase( String purchaseData ) throws JSONException {
        JSONObject json = new JSONObject( purchaseData );
        mSku = json.getString( "productId" );
        mToken = json.getString( "purchaseToken" );
    }

    public String getSku() {
        return mSku;
    }
}

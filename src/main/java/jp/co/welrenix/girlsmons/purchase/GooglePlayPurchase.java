/*
 * Bridges native game code to in-app billing: native code calls the static "_s" wrappers, which
 * route to one lazily created instance that owns the billing helper. start must run and its setup
 * must succeed before isAvailable turns true; until then, product queries and purchases report
 * Failed straight away, and after it they are posted to the UI thread. Results go back to native
 * code through the callbacks as a ResultCode ordinal plus a product id or a JSON product list.
 * Each successful purchase is consumed before success is reported, and owned purchases found at
 * setup or when connectivity returns are queued and consumed one at a time through the same
 * consume listener, which also sends analytics.
 */
package jp.co.welrenix.girlsmons.purchase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.appevents.AppEventsLogger;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;
import com.tapjoy.Tapjoy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import jp.co.welrenix.girlsmons.Settings;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlayPurchase {
    
    // ----------------------------------------
    // NATIVE FUNCTIONS
    // ----------------------------------------
    public static native void purchaseProductCallback(int result_code, String product_id);
    
    /**
     * Receives a ResultCode ordinal and either a JSON object of the form {"data":[{productID,
     * productTitle, priceString}]} or an empty string on failure.
     */
    public static native void requestProductsCallback(int result_code, String product_list_json);
    
    public static native void updateData(String json);
    
    public static native String syncHttpRequest(String url_string, String post_json);
    
    public static native int getShopID(String product_id);
    
    /**
     * getPrice and getGem are looked up by SKU only after a consume succeeds, and the price is
     * sent to analytics as a JPY amount.
     */
    public static native int getPrice(String product_id);
    
    public static native int getGem(String product_id);
    
    
    // ----------------------------------------
    // PUBLIC CLASS METHODS
    // ----------------------------------------
    
    public static GooglePlayPurchase getInstance() {
        if( sInstance == null ) {
            sInstance = new GooglePlayPurchase();
        }
        return sInstance;
    }
    
    public static void start_s() {
        getInstance().start();
    }

    public static boolean isAvailable_s() {
        return getInstance().isAvailable();
    }
    
    public static void requestProducts_s( String json ) {
        try {
            // Expects input such as {"productID":["a","b"]}; a parse error or a missing key
            // reports Failed with an empty list instead of letting the exception reach native
            // code.
            JSONArray array = (new JSONObject(json)).getJSONArray("productID");
            String[] product_ids = new String[array.length()];
            for( int i=0; i<array.length(); ++i ) {
                product_ids[i] = array.getString(i);
            }
            getInstance().requestProducts(product_ids);
        }
        catch( Exception e ) {
            requestProductsCallback(ResultCode.Failed.ordinal(), "");
        }
    }
    
    public static void purchaseProduct_s( String product_id ) {
        getInstance().purchaseProduct(product_id);
    }
    
    // ----------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------
    
    public void start() {
        // While a helper exists, repeated calls do nothing; dispose nulls it, so a later start
        // builds and sets up a fresh helper.
        if( mHelper == null ) {
            mHelper = new IabHelper( AppActivity.getContext() );
            mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished( IabResult result ) {
                    if( result.isSuccess() ) {
                        // Setup finishes asynchronously, so the helper is checked again in case
                        // dispose ran in the meantime.
                        if( mHelper != null ) {
                            mPurchaseAvailable = true;
                            // Right after setup, purchases that are already owned are fetched so
                            // any left unconsumed get consumed and reported.
                            mHelper.checkForPendingPurchases( mGotInventoryListener );
                        }
                    }
                }
            } );
        }
    }
    
    public void register() {
        // The flag keeps the same receiver from being registered twice.
        if( !mConnectivityReceiverRegistered ) {
            AppActivity.getContext().registerReceiver( mConnectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION) );
            mConnectivityReceiverRegistered = true;
        }
    }
    
    public void unregister() {
        if( mConnectivityReceiverRegistered ) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is ignored so the flag is still reset.
            try {
                AppActivity.getContext().unregisterReceiver(mConnectivityReceiver);
            }
            catch( IllegalArgumentException e ) {
            }
            mConnectivityReceiverRegistered = false;
        }
    }
    
    public void onActivityResult( int request_code, int result_code, Intent intent ) {
        if( mHelper != null ) {
            // The result of a purchase flow reaches mPurchaseFinishedListener through this
            // forwarding, so the activity must pass its results here.
            mHelper.handleActivityResult( request_code, result_code, intent );
        }
    }
    
    public void dispose() {
        if( mHelper != null ) {
            mHelper.dispose();
            mHelper = null;
        }
    }
    
    public boolean isAvailable() {
        return mPurchaseAvailable;
    }
    
    public void requestProducts( String[] product_ids ) {
        // When setup has not succeeded, failure is reported synchronously on the caller's thread
        // rather than on the UI thread.
        if( isAvailable() ) {
            ((Activity)AppActivity.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    // The helper's query takes a list, so the array is copied into one.
                    ArrayList<String> new_product_ids = new ArrayList<String>();
                    for (String product_id : product_ids) {
                        new_product_ids.add(product_id);
                    }
                    try {
                        mHelper.querySkuDetailsAsync(new_product_ids, mListInventoryListener);
                    }
                    catch( IllegalStateException e ) {
                        requestProductsCallback( ResultCode.Failed.ordinal(), "" );
                    }
                }
            });
        }
        else {
            requestProductsCallback( ResultCode.Failed.ordinal(), "" );
        }
    }
    
    public void purchaseProduct( final String product_id ) {
        if( isAvailable() ) {
            ((Activity)AppActivity.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // mLastRequest++ gives each purchase flow its own request code: the first
                        // is 1000, the next 1001.
                        mHelper.launchPurchaseFlow((Activity)AppActivity.getContext(), product_id, mLastRequest++, mPurchaseFinishedListener);
                    }
                    catch( IllegalStateException e ) {
                        purchaseProductCallback( ResultCode.Failed.ordinal(), "" );
                    }
                }
            });
        }
        else {
            purchaseProductCallback( ResultCode.Failed.ordinal(), "" );
        }
    }
    
    // ----------------------------------------
    
    enum ResultCode {
        /**
         * Native code receives these as ordinals, so Succeeded is 0, Failed 1 and Cancelled 2;
         * reordering the constants changes the codes native code sees.
         */
        Succeeded,
        Failed,
        Cancelled,
    }
    
    // ----------------------------------------
    // PRIVATE MEMBERS
    // ----------------------------------------
    
    private static GooglePlayPurchase sInstance;
    
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // A missing EXTRA_NO_CONNECTIVITY defaults to false, so the broadcast counts as
            // connected unless it says otherwise.
            boolean connected = !intent.getBooleanExtra( android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
            if( connected ) {
                if( mHelper != null ) {
                    mHelper.checkForPendingPurchases( mGotInventoryListener );
                }
            }
        }
    };
    
    /**
     * Queues every owned purchase and starts consuming only the last one; mConsumeFinishedListener
     * then takes the rest one by one, so only one consume runs at a time. If the helper rejects
     * the call, the queue is cleared.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished( IabResult result, Inventory inventory ) {
            if( result.isFailure() ) {
                return;
            }
            
            // check whether currency had been purchased or not.

            String[] productKeys = inventory.purchases();
            for( int ii=0; ii<productKeys.length; ++ii ) {
                mPurchasesToConsume.add(inventory.getPurchase(productKeys[ii]));
            }
            
            if( mPurchasesToConsume.size() > 0 ) {
                try {
                    mHelper.consumeAsync(mPurchasesToConsume.remove(mPurchasesToConsume.size() - 1), mConsumeFinishedListener);
                }
                catch( IllegalStateException e ) {
                    mPurchasesToConsume.clear();
                }
            }
        }
    };
    
    /**
     * Turns the details query into the JSON that native code expects and reports it as Succeeded.
     */
    IabHelper.QueryInventoryFinishedListener mListInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if( result.isFailure() ) {
                return;
            }
            
            try {
                JSONObject root = new JSONObject();
                JSONArray data = new JSONArray();
                for( int ii=0; ii<inventory.getSkus().length; ++ii ) {
                    JSONObject product = new JSONObject();
                    // The price string is the formatted price from the store details, not the
                    // integer returned by getPrice.
                    product.put("productID", inventory.getSkus()[ii]);
                    product.put("productTitle", inventory.getSkuDetails(inventory.getSkus()[ii]).getTitle());
                    product.put("priceString", inventory.getSkuDetails(inventory.getSkus()[ii]).getPrice());
                    data.put(product);
                }
                root.put("data", data);
                requestProductsCallback( ResultCode.Succeeded.ordinal(), root.toString() );
            }
            catch( Exception e ) {
            }
        }
    };
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished( IabResult result, Purchase purchase ) {
            // A user cancel is told apart from other failures so native code gets Cancelled
            // instead of Failed.
            if( result.isFailure() ) {
                // handle error
                if( result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED ) {
                    purchaseProductCallback( ResultCode.Cancelled.ordinal(), "");
                }
                else {
                    purchaseProductCallback( ResultCode.Failed.ordinal(), "");
                }
            }
            else {
                // Success is not reported here; it is reported only once the consume finishes, so
                // native code sees Succeeded only for consumed purchases.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };
    
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            
            if( result.isSuccess() ) {
                // This runs for fresh purchases and for queued pending ones alike, so native code
                // can get Succeeded without having called purchaseProduct.
                purchaseProductCallback( ResultCode.Succeeded.ordinal(), purchase.getSku() );
                mHelper.finishPurchase(purchase);
                
                int price = getPrice(purchase.getSku());
                int gem = getGem(purchase.getSku());
                
                if( Settings.Enable_MAT ) {
                    MATEventItem item = new MATEventItem( purchase.getSku() );
                    // Revenue and unit price are both the native price, e.g. a price of 120 is
                    // reported as 120 JPY for a single item.
                    item.revenue = item.unitPrice = price;
                    List<MATEventItem> items = new ArrayList<MATEventItem>();
                    items.add(item);
                    MobileAppTracker.getInstance().measureEvent(new MATEvent("Purchase").withRevenue(price).withCurrencyCode("JPY").withEventItems(items));
                }
                
                if( Settings.Enable_Tapjoy ) {
                    // The item label is built from the gem count, so a SKU worth 50 gems gives a
                    // label containing 50.
                    Tapjoy.trackPurchase( "ジェム" + gem + "個", "JPY", price, null );
                }
                
                if( Settings.Enable_Facebook ) {
                    AppEventsLogger logger = AppEventsLogger.newLogger( AppActivity.getContext() );
                    logger.logPurchase( BigDecimal.valueOf(price), Currency.getInstance("JPY") );
                }
            }
            else {
                purchaseProductCallback( ResultCode.Failed.ordinal(), "" );
            }
            
            // After each consume, success or failure, the next queued purchase is taken from the
            // end of the list until it is empty.
            if( mPurchasesToConsume.size() > 0 ) {
                try {
                    mHelper.consumeAsync(mPurchasesToConsume.remove(mPurchasesToConsume.size() - 1), mConsumeFinishedListener);
                }
                catch( IllegalStateException e ) {
                    mPurchasesToConsume.clear();
                }
            }
        }
    };
    
    private IabHelper mHelper;
    private boolean mPurchaseAvailable;
    /**
     * Filled by mGotInventoryListener and drained from its end, one purchase per finished consume.
     */
    private ArrayList<Purchase> mPurchasesToConsume = new ArrayList<Purchase>();
    
    // ----------------------------------------
    
    private int mLastRequest = 1000;
    /**
     * Set only by register and unregister; it keeps registerReceiver and unregisterReceiver in
     * step.
     */
    private boolean mConnectivityReceiverRegistered = false;
    
}

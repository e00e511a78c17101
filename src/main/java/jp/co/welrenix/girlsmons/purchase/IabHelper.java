/*
 * Connects to Play's billing service and runs its calls. startSetup binds to the service and
 * checks billing support. querySkuDetailsAsync, checkForPendingPurchases and consumeAsync run
 * their service call on a new thread through runAsync. A purchase starts in launchPurchaseFlow and
 * ends when the activity hands its result to handleActivityResult. mAsyncOperation names the one
 * operation in progress: launchPurchaseFlow and the runAsync calls throw IllegalStateException
 * while another runs, and checkForPendingPurchases swallows that exception. mHeldTokens is shared
 * by the worker threads and the main thread; it stops an owned purchase being handed on twice
 * until finishPurchase or a failed consume releases it.
 */
package jp.co.welrenix.girlsmons.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Talks to Google Play's in-app billing service, version 3. One asynchronous operation runs at a
 * time, off the main thread; its listener is called on the main thread once it has ended.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * These codes are negative, so they can't collide with Play's own response codes, which are
     * zero or positive.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished( IabResult result );
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished( IabResult result, Inventory inventory );
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished( IabResult result, Purchase purchase );
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished( Purchase purchase, IabResult result );
    }

    private final Context mContext;
    /**
     * Every runAsync result is posted through this handler, so each listener except setup's is
     * called on the main thread.
     */
    private final Handler mHandler = new Handler( Looper.getMainLooper() );
    private ServiceConnection mServiceConn;
    private IInAppBillingService mService;
    /**
     * Holds the running operation's name, or null when idle. Only the main thread sets and clears
     * it.
     */
    private String mAsyncOperation;
    /**
     * The request code and listener are kept from launchPurchaseFlow until handleActivityResult
     * receives the matching result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    // tokens of the purchases handed on and not yet finished
    private final Set<String> mHeldTokens = Collections.synchronizedSet( new HashSet<String>() );

    public IabHelper( Context context ) {
        // Keeps the application context, so the service binding is not tied to one activity's
        // lifetime.
        mContext = context.getApplicationContext();
    }

    /**
     * The listener is called from onServiceConnected once the bind completes, or at once if
     * bindService fails. The other calls need mService, which only a completed setup sets.
     */
    public void startSetup( final OnIabSetupFinishedListener listener ) {
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected( ComponentName name, IBinder service ) {
                // Stays -1001 when the binder is null or when isBillingSupported throws.
                int response = IABHELPER_REMOTE_EXCEPTION;
                if( service != null ) {
                    mService = IInAppBillingService.Stub.asInterface( service );
                    try {
                        response = mService.isBillingSupported( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP );
                    }
                    catch( Exception e ) {
                    }
                }
                listener.onIabSetupFinished( new IabResult( response ) );
            }

            public void onServiceDisconnected( ComponentName name ) {
                // After a disconnect, later calls pass a null service. Their call throws, and the
                // caught exception is reported as -1001.
                mService = null;
            }
        };
        Intent intent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
        intent.setPackage( "com.android.vending" );
        // bindService returns false when no service matches the intent; setup then fails with
        // -1001 and no callback will follow.
        if( !mContext.bindService( intent, mServiceConn, Context.BIND_AUTO_CREATE ) ) {
            listener.onIabSetupFinished( new IabResult( IABHELPER_REMOTE_EXCEPTION ) );
        }
    }

    public void dispose() {
        // Clearing mServiceConn stops a second unbind. It also tells runAsync to drop the done
        // callback of any operation still on its thread.
        if( mServiceConn != null ) {
            mContext.unbindService( mServiceConn );
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    public void querySkuDetailsAsync( final ArrayList<String> skus, final QueryInventoryFinishedListener listener ) {
        runAsync( "querySkuDetails", new Operation() {
            final Inventory inventory = new Inventory();

            int call( IInAppBillingService service ) throws Exception {
                Bundle query = new Bundle();
                query.putStringArrayList( "ITEM_ID_LIST", skus );
                Bundle details = service.getSkuDetails( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query );
                int response = details.getInt( "RESPONSE_CODE" );
                // DETAILS_LIST holds entries only for products Play knows, so unknown ids are
                // simply absent. On any non-OK response the listener still receives the empty
                // inventory.
                if( response == BILLING_RESPONSE_RESULT_OK ) {
                    for( String json : details.getStringArrayList( "DETAILS_LIST" ) ) {
                        SkuDetails sku = new SkuDetails( json );
                        inventory.mSkuMap.put( sku.mSku, sku );
                    }
                }
                return response;
            }

            void done( IabResult result ) {
                listener.onQueryInventoryFinished( result, inventory );
            }
        } );
    }

    /** Hands on the owned purchases that are not held already, and holds them. Never throws. */
    public void checkForPendingPurchases( final QueryInventoryFinishedListener listener ) {
        try {
            runAsync( "checkForPendingPurchases", new Operation() {
                final Inventory inventory = new Inventory();

                int call( IInAppBillingService service ) throws Exception {
                    // A null continuation asks for the first page. Each page's
                    // INAPP_CONTINUATION_TOKEN asks for the next, and the loop ends when a page
                    // gives none.
                    String continuation = null;
                    do {
                        Bundle owned = service.getPurchases( API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuation );
                        int response = owned.getInt( "RESPONSE_CODE" );
                        if( response != BILLING_RESPONSE_RESULT_OK ) {
                            return response;
                        }
                        for( String data : owned.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" ) ) {
                            Purchase purchase = new Purchase( data );
                            // add returns false for a token that is already held, so a purchase
                            // that was handed on and not yet finished is skipped.
                            if( mHeldTokens.add( purchase.mToken ) ) {
                                inventory.mPurchaseMap.put( purchase.mSku, purchase );
                            }
                        }
                        continuation = owned.getString( "INAPP_CONTINUATION_TOKEN" );
                    } while( continuation != null );
                    return BILLING_RESPONSE_RESULT_OK;
                }

                void done( IabResult result ) {
                    listener.onQueryInventoryFinished( result, inventory );
                }
            } );
        }
        catch( IllegalStateException e ) {
            // another operation runs; the next check hands the purchases on
        }
    }

    public void launchPurchaseFlow( Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener ) {
        // Throws IllegalStateException, uncaught, if another operation runs. On success the flag
        // stays set until handleActivityResult.
        flagStartAsync( "launchPurchaseFlow" );
        int response;
        try {
            // The last argument is an empty developer payload. If mService is null, the call
            // throws and the purchase is reported as -1001.
            Bundle buy = mService.getBuyIntent( API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "" );
            response = buy.getInt( "RESPONSE_CODE" );
            if( response == BILLING_RESPONSE_RESULT_OK ) {
                PendingIntent intent = buy.getParcelable( "BUY_INTENT" );
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The purchase screen's result comes back through the activity's onActivityResult,
                // which must pass it to handleActivityResult.
                activity.startIntentSenderForResult( intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0 );
                return;
            }
        }
        catch( Exception e ) {
            response = IABHELPER_REMOTE_EXCEPTION;
        }
        // Every failure path clears the flag and reports a null purchase synchronously.
        mAsyncOperation = null;
        listener.onIabPurchaseFinished( new IabResult( response ), null );
    }

    public void handleActivityResult( int requestCode, int resultCode, Intent data ) {
        // Ignores results with other request codes, and any result when no purchase is pending,
        // for example after dispose.
        if( requestCode != mRequestCode || mPurchaseListener == null ) {
            return;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Both fields are cleared before the listener runs, so the listener may start a new
        // operation.
        mPurchaseListener = null;
        mAsyncOperation = null;

        // Example: RESULT_OK with no data stays -1002. RESULT_CANCELED gives -1005. Data without
        // RESPONSE_CODE gives -1002. Unparsable INAPP_PURCHASE_DATA also gives -1002.
        int response = IABHELPER_BAD_RESPONSE;
        Purchase purchase = null;
        if( resultCode == Activity.RESULT_CANCELED ) {
            response = IABHELPER_USER_CANCELLED;
        }
        else if( data != null ) {
            response = data.getIntExtra( "RESPONSE_CODE", IABHELPER_BAD_RESPONSE );
            try {
                if( response == BILLING_RESPONSE_RESULT_OK ) {
                    purchase = new Purchase( data.getStringExtra( "INAPP_PURCHASE_DATA" ) );
                    // Holding the token keeps a later checkForPendingPurchases from handing this
                    // purchase on again while it is being consumed.
                    mHeldTokens.add( purchase.mToken );
                }
            }
            catch( Exception e ) {
                response = IABHELPER_BAD_RESPONSE;
            }
        }
        listener.onIabPurchaseFinished( new IabResult( response ), purchase );
    }

    public void consumeAsync( final Purchase purchase, final OnConsumeFinishedListener listener ) {
        runAsync( "consume", new Operation() {
            int call( IInAppBillingService service ) throws Exception {
                return service.consumePurchase( API_VERSION, mContext.getPackageName(), purchase.mToken );
            }

            void done( IabResult result ) {
                // A failed consume releases the token, so the next check hands the purchase on
                // again. A successful consume leaves it held.
                if( result.isFailure() ) {
                    finishPurchase( purchase );
                }
                listener.onConsumeFinished( purchase, result );
            }
        } );
    }

    public void finishPurchase( Purchase purchase ) {
        // Releases the token, so a later check can report the purchase again if Play still owns
        // it.
        mHeldTokens.remove( purchase.mToken );
    }

    // ----------------------------------------

    private abstract static class Operation {
        /** Runs off the main thread and gives the response code. */
        abstract int call( IInAppBillingService service ) throws Exception;

        /** Runs on the main thread once the operation has ended. */
        abstract void done( IabResult result );
    }

    private void flagStartAsync( String operation ) {
        if( mAsyncOperation != null ) {
            // Example message: "Can't start consume because querySkuDetails is in progress."
            throw new IllegalStateException( "Can't start " + operation + " because " + mAsyncOperation + " is in progress." );
        }
        mAsyncOperation = operation;
    }

    private void runAsync( String name, final Operation operation ) {
        flagStartAsync( name );
        // The service is read once on the calling thread, and the worker uses that reference even
        // if a disconnect clears mService.
        final IInAppBillingService service = mService;
        new Thread( new Runnable() {
            public void run() {
                int response;
                try {
                    response = operation.call( service );
                }
                catch( Exception e ) {
                    // Any exception from the call, including one from a null service, becomes
                    // -1001.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult( response );
                mHandler.post( new Runnable() {
                    public void run() {
                        // The flag is cleared on the main thread even after dispose, so a new
                        // operation can start.
                        mAsyncOperation = null;
                        // After dispose, done is skipped and the listener is never called.
                        if( mServiceConn != null ) {
                            operation.done( result );
                        }
                    }
                } );
            }
        } ).start();
    }
}

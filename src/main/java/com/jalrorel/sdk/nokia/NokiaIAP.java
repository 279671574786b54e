/*
 * Sells and restores the game's products through the store's in-app payment service, as a single
 * shared instance. init binds the service. onServiceConnected then checks that in-app payment is
 * supported, reports the result through onInited and, on success, restores owned items through
 * restorePurchases. purchase asks the service for a buy intent, remembers the SKU in activeSku and
 * opens the buy screen. The host activity must pass its onActivityResult calls here, where the
 * purchase token is read and handed to grant, which consumes consumables before calling
 * onPurchase. The service, ready and activeSku state is shared by these synchronized methods; init
 * may run again only after deinit.
 */
package com.jalrorel.sdk.nokia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.nokia.payment.iap.aidl.INokiaIAPService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

// Nokia Store purchases over its in-app payment service: binds it, restores what the player owns, buys through the
// store's buy screen and consumes a consumable before granting it. A cancel by the player is a user-cancelled error.
public final class NokiaIAP implements ServiceConnection
{
    private static final String TAG = "NKIap_";

    /**
     * Action and package of the payment service; setPackage limits the bind intent to that one
     * package.
     */
    private static final String BIND_ACTION = "com.nokia.payment.iapenabler.InAppBillingService.BIND";
    private static final String BIND_PACKAGE = "com.nokia.payment.iapenabler";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Lets onActivityResult pick out the buy screen's answer from the host activity's other
     * results.
     */
    private static final int REQUEST_CODE_PURCHASE = 10005;
    /**
     * These are the service's response codes, not Activity result codes: service OK is 0, while
     * Activity.RESULT_OK is -1, and onActivityResult checks both.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    /**
     * Default used when a Bundle lacks RESPONSE_CODE or a remote call fails.
     */
    private static final int RESULT_ERROR = 6;

    private static final NokiaIAP inst = new NokiaIAP();

    // sku -> consumable? (the game's products)
    private Hashtable<String, Boolean> consumables = null;
    private Activity activity = null;
    private StateListener stateListener = null;
    private boolean debug = false;

    /**
     * Volatile because onServiceDisconnected writes it without taking the lock.
     */
    private volatile INokiaIAPService service = null;
    /**
     * True once bindService accepted the bind; a second init throws until deinit clears it.
     */
    private boolean inited = false;
    /**
     * True only when the bound service reported in-app payment supported; purchase refuses to run
     * without it.
     */
    private boolean ready = false;
    /**
     * SKU whose buy screen is open. While it is non-null, further purchases get IN_PROGRESS and
     * only then is a buy-screen result handled.
     */
    private String activeSku = null;

    private NokiaIAP()
    {
    }

    public static NokiaIAP getInstance()
    {
        return inst;
    }

//===========================================================================]
    public interface StateListener
    {
        public void onInited(boolean result);
        /**
         * Called from grant, both for a new purchase and for each owned item restored.
         */
        public void onPurchase(final String sku);
        /**
         * Called from restorePurchases for an entry whose purchaseState is not 0.
         */
        public void onRefund(final String sku);
        /**
         * Called only from onActivityResult.
         */
        public void onError(final String sku, final Error error);
    }

//===========================================================================]
    public static enum PurchaseResponseCode
    {
        OK,
        PRODUCT_NOT_SUPPORTED,
        NOT_INITED,
        GENERAL_ERROR,
        IN_PROGRESS
    }

//===========================================================================]
    public static final class Error
    {
        /**
         * Service response code, or RESULT_ERROR when an exception stopped the step.
         */
        private final int code;
        private final String message;

        private Error(final int code, final String message)
        {
            this.code = code;
            this.message = message;
        }

        public boolean isUserCanceled()
        {
            return code == RESULT_USER_CANCELED;
        }

        @Override
        public String toString()
        {
            return "Error {code=" + code + ", message='" + message + "'}";
        }
    }

//===========================================================================]
    // binds the store's service: false where there is none
    public synchronized boolean init(final Hashtable<String, Boolean> consumables,
                     final Activity activity,
                     final StateListener stateListener,
                     final boolean debug)
    {
        Log.d(TAG, TAG+".i >>>");

        if (this.inited)
        {
            throw new IllegalStateException(TAG+" inited");
        }

        // Stored before binding because onServiceConnected and later calls read them.
        this.consumables = consumables;
        this.activity = activity;
        this.stateListener = stateListener;
        this.debug = debug;

        final Intent bind = new Intent(BIND_ACTION);
        bind.setPackage(BIND_PACKAGE);
        // A false return means no matching service was found: onInited is never called and init
        // may be tried again.
        this.inited = activity.bindService(bind, this, Context.BIND_AUTO_CREATE);
        if (!this.inited) Log.e(TAG, TAG+".i no payment service");
        return this.inited;
    }

    //===========================================================================]
    public synchronized void deinit()
    {
        Log.d(TAG, TAG+".d");

        // Unbinds only after a bind that succeeded. A failure from unbindService is logged so that
        // the reset below still happens.
        if (this.inited)
        {
            try
            {
                this.activity.unbindService(this);
            }
            catch(final Exception e)
            {
                Log.e(TAG, TAG+".d err="+e);
            }
        }
        // After this reset, a buy screen still open returns to onActivityResult with activeSku
        // null and is ignored.
        this.service = null;
        this.inited = false;
        this.ready = false;
        this.activeSku = null;
    }

    //===========================================================================]
    // on the main thread once the service is bound: it is set up if it supports in-app payment, and restores what the player owns
    @Override
    public synchronized void onServiceConnected(final ComponentName name, final IBinder binder)
    {
        // Stays RESULT_ERROR when the binder gives no interface or the remote call throws, so both
        // count as unsupported.
        int result = RESULT_ERROR;
        try
        {
            this.service = INokiaIAPService.Stub.asInterface(binder);
            if (this.service != null) result = this.service.isBillingSupported(API_VERSION, this.activity.getPackageName(), ITEM_TYPE_INAPP);
        }
        catch(final RemoteException e)
        {
            Log.e(TAG, TAG+".oSC err="+e);
        }
        Log.d(TAG, TAG+".oSC r="+result);

        // Also requires inited, so a connection that arrives after deinit reports false.
        this.ready = this.inited && result == RESULT_OK;
        this.stateListener.onInited(this.ready);
        if (this.ready) restorePurchases();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
        // ready is left as it was, so a later purchase fails on the null service inside its catch
        // and returns GENERAL_ERROR.
        this.service = null;
    }

    //===========================================================================]
    // shows the store's buy screen, whose answer comes to onActivityResult
    public synchronized PurchaseResponseCode purchase(final String sku)
    {
        Log.d(TAG, TAG+".p> aS="+this.activeSku);

        PurchaseResponseCode result = PurchaseResponseCode.GENERAL_ERROR;

        // Checked in this order: not ready, then empty SKU, then a purchase already pending. The
        // SKU is not checked against the consumables table.
        if (!this.ready)
        {
            result = PurchaseResponseCode.NOT_INITED;
        }
        else if (sku == null || sku.length() == 0)
        {
            result = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
        }
        else if (this.activeSku != null)
        {
            result = PurchaseResponseCode.IN_PROGRESS;
        }
        else
        {
            try
            {
                final Bundle answer = this.service.getBuyIntent(API_VERSION, this.activity.getPackageName(), sku, ITEM_TYPE_INAPP);
                // A Bundle without RESPONSE_CODE counts as an error. Any code other than 0 leaves
                // the result as GENERAL_ERROR.
                final int r = answer.getInt("RESPONSE_CODE", RESULT_ERROR);
                if (r == RESULT_OK)
                {
                    // Set before the screen is launched so that its answer can be matched in
                    // onActivityResult.
                    this.activeSku = sku;
                    final PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
                    this.activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
                    result = PurchaseResponseCode.OK;
                }
                else
                {
                    Log.e(TAG, TAG+".p buy intent r="+r);
                }
            }
            catch(final Exception e)
            {
                Log.e(TAG, TAG+".p err="+e);
                // Cleared so that a failed launch does not leave later purchases blocked as
                // IN_PROGRESS.
                this.activeSku = null;
            }
        }

        Log.d(TAG, TAG+".p< r="+result);

        return result;
    }

    //===========================================================================]
    // the buy screen's answer; the player leaving it without one cancels
    public synchronized void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Ignores other request codes, and results that arrive with no purchase pending.
        if (requestCode != REQUEST_CODE_PURCHASE || this.activeSku == null) return;

        final String sku = this.activeSku;
        // Cleared before granting, so a new purchase can start even if granting fails.
        this.activeSku = null;

        // With data, the code is its RESPONSE_CODE (default 6). Without data,
        // Activity.RESULT_CANCELED (0) becomes 1, the user-cancel code, and anything else becomes
        // 6.
        final int response = data != null ? data.getIntExtra("RESPONSE_CODE", RESULT_ERROR)
                : resultCode == Activity.RESULT_CANCELED ? RESULT_USER_CANCELED : RESULT_ERROR;
        Log.d(TAG, TAG+".oAR rc="+resultCode+" r="+response);

        String token = null;
        try
        {
            if (resultCode == Activity.RESULT_OK && response == RESULT_OK)
            {
                final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (this.debug) Log.d(TAG, TAG+".oAR d='"+purchaseData+"'");
                // Missing data or bad JSON is caught and leaves token null. For example, response
                // 0 with unparsable data yields Error{code=0, "Purchase failed."}.
                token = new JSONObject(purchaseData).getString("purchaseToken");
            }
        }
        catch(final Exception e)
        {
            Log.e(TAG, TAG+".oAR err="+e);
        }

        // A null result means the purchase was granted. An Error from grant is reported the same
        // way as a failed purchase.
        final Error error = token == null
                ? new Error(response, response == RESULT_USER_CANCELED ? "Purchase cancelled." : "Purchase failed.")
                : grant(sku, token);
        if (error != null) this.stateListener.onError(sku, error);
    }

//===========================================================================]

    // what the player owns of the game's products: consumables left unconsumed are consumed, and all are granted
    private void restorePurchases()
    {
        try
        {
            final Bundle query = new Bundle();
            // Asks only about the SKUs in the consumables table.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(this.consumables.keySet()));
            final Bundle answer = this.service.getPurchases(API_VERSION, this.activity.getPackageName(), ITEM_TYPE_INAPP, query);
            final int r = answer.getInt("RESPONSE_CODE", RESULT_ERROR);
            // Thrown to reach the single catch; any failure there, including bad JSON in one
            // entry, abandons the rest of the list.
            if (r != RESULT_OK) throw new RemoteException("response "+r);
            final List<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for(int i = 0; i < data.size(); ++i)
            {
                final JSONObject p = new JSONObject(data.get(i));
                final String sku = p.getString("productId");
                // A missing purchaseState reads as 0, so the entry counts as owned.
                if (p.optInt("purchaseState") != 0)
                {
                    this.stateListener.onRefund(sku);
                    continue;
                }
                // Non-consumables still owned get onPurchase again on every connection.
                final Error error = grant(sku, p.getString("purchaseToken"));
                // Errors here are only logged and not passed to the listener.
                if (error != null) Log.e(TAG, TAG+".rP "+sku+" "+error);
            }
        }
        catch(final Exception e)
        {
            Log.e(TAG, TAG+".rP err="+e);
        }
    }

    // grants the purchase, consuming a consumable first; gives the error that stopped it
    private Error grant(final String sku, final String token)
    {
        try
        {
            // A SKU absent from the table or mapped to false is granted without consuming.
            final Boolean consumable = this.consumables.get(sku);
            if (consumable != null && consumable.booleanValue())
            {
                final int r = this.service.consumePurchase(API_VERSION, this.activity.getPackageName(), token);
                // A failed consume skips onPurchase, so the item stays unconsumed and the next
                // restorePurchases tries again.
                if (r != RESULT_OK) return new Error(r, "Purchase cannot be consumed, please retry later.");
            }
            // An exception thrown by the listener here is also caught and turned into an Error.
            this.stateListener.onPurchase(sku);
        }
        catch(final Exception e)
        {
            Log.e(TAG, TAG+".g err="+e);
            return new Error(RESULT_ERROR, "Purchase cannot be processed, please retry later.");
        }
        return null;
    }
}

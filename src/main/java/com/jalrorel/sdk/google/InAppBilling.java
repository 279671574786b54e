/*
 * Runs one store's billing session as a ServiceConnection. setup binds the service;
 * onServiceConnected checks for in-app support, reports the result through onInited, then restores
 * owned purchases on a worker thread and fetches product details if they were asked for. purchase
 * records the SKU in activeSku and opens the buy screen; onActivityResult clears it, parses the
 * answer and hands it to a worker thread that runs grant. grant ends in the subclass's onGranted.
 * The synchronized methods share the session flags, and deinit unbinds and resets them so that
 * setup may run again.
 */
package com.jalrorel.sdk.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

// Purchases over a store's in-app billing service of version 3 (Google Play's; Bazaar serves the same one under its
// own bind intent): binds it, restores what the player owns, buys through the store's buy screen, checks each purchase
// (signature, then online at the game's server) and consumes a consumable before granting it.
// The store's IAP class names the service and hands the results on to its listener.
public abstract class InAppBilling implements ServiceConnection
{

//===========================================================================]

    private static final int API_VERSION = 3;
    /**
     * The item type passed on every service call; only one-time products are requested, not
     * subscriptions.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Tags the buy screen's result so that onActivityResult ignores results from other requests.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;
    /**
     * Service response codes: 0 is success, 6 is error (also used when a bundle lacks
     * RESPONSE_CODE), and 8 means the item is not owned.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String VERIFY_PURCHASE_ONLINE_URL_DEFAULT = "http://verify.example/store_verify/";
    /**
     * Template for the verify request; verifyPurchaseOnline replaces each bracketed name and
     * URL-encodes the data, game id and tag.
     */
    private static final String VERIFY_PURCHASE_ONLINE_URL_PARAMS = "v=2&action=store_verify&data=[d]&sign=[s]&time=[t]&game_id=[gid]&store_id=[sid]&tag=[tag]&sandbox=[sandbox]";

    /**
     * Codes for errors raised on this side; they sit above the service's own response codes, so an
     * Error's code shows where it came from.
     */
    private static final int ERROR_CODE_ONLINE_VERIFY_FAILED = 101;
    private static final int ERROR_CODE_BAD_SIGNATURE        = 102;
    private static final int ERROR_CODE_DEFAULT              = 111;

//===========================================================================]

    private final String tag;
    /**
     * Intent action and package that choose which store's service setup binds.
     */
    private final String bindAction;
    private final String bindPackage;
    /**
     * Sent to the verify server and mixed into both hashes.
     */
    private final int storeId;

    // sku -> consumable?
    private Hashtable<String, Boolean> consumables = null;
    /**
     * Set by setup and kept after deinit; deinit resets only the fields below.
     */
    private Activity activity = null;
    private String base64Key = null;
    private Listener listener = null;
    private boolean debug = false;
    private String gameId = null;
    private String vrfyUrl = null;

    /**
     * Volatile because onServiceDisconnected clears it without the lock while worker threads read
     * it.
     */
    private volatile IInAppBillingService service = null;
    /**
     * inited: setup has run; ready: the service said it supports in-app billing; detailsRequested:
     * details were asked for before ready; activeSku: the SKU whose buy screen is open, or null
     * when none is open.
     */
    private boolean inited = false;
    private boolean ready = false;
    private boolean detailsRequested = false;
    private String activeSku = null;

    protected InAppBilling(final String tag, final String bindAction, final String bindPackage, final int storeId)
    {
        this.tag = tag;
        this.bindAction = bindAction;
        this.bindPackage = bindPackage;
        this.storeId = storeId;
    }

//===========================================================================]
    public static class ProductInfo
    {
        public String sku = null;
        public String price = null;
        public String name = null;
        public String description = null;
        /**
         * The price as a plain decimal string built from micros, null when the store gives none.
         */
        public String priceAmount = null;
        public String priceCurrencyCode = null;
    }

//===========================================================================]
    public static enum PurchaseResponseCode
    {
        OK,
        PRODUCT_NOT_SUPPORTED,
        NOT_INITED,
        GENERAL_ERROR,
        IN_PROGRESS;

        public final boolean isSuccess()
        {
            return this == OK;
        }
    }

//===========================================================================]
    public static final class Error
    {
        private final int code;
        private final String message;

        private Error(final int code, final String message)
        {
            this.code = code;
            this.message = message;
        }

        /**
         * Lets the caller pick out a purchase that passed the signature check but was not
         * confirmed by the game's server.
         */
        public boolean isOnlineVerifyFailed()
        {
            return code == ERROR_CODE_ONLINE_VERIFY_FAILED;
        }

        @Override
        public String toString()
        {
            return "Error {code=" + code + ", message='" + message + "'}";
        }
    }

//===========================================================================]
    protected static final class Purchase
    {
        public final String sku;
        /**
         * consumePurchase takes this token to consume a consumable.
         */
        public final String token;
        public final String payload;
        public final int state; // 0 purchased, 1 canceled, 2 refunded
        public final String data;
        public final String signature;

        /**
         * Throws JSONException when productId or purchaseToken is missing; a missing purchaseState
         * reads as 0 (purchased) and a missing payload as null.
         */
        private Purchase(final String data, final String signature) throws JSONException
        {
            final JSONObject json = new JSONObject(data);
            this.sku = json.getString("productId");
            this.token = json.getString("purchaseToken");
            this.payload = json.optString("developerPayload", null);
            this.state = json.optInt("purchaseState");
            this.data = data;
            this.signature = signature;
        }
    }

//===========================================================================]
    // what every store's listener hears; each store's StateListener adds how a purchase is granted
    public interface Listener
    {
        public void onInited(boolean result);
        public void onGotSkuDetails(ProductInfo[] info);
        /**
         * Called only from the restore, for each owned entry whose state is not purchased.
         */
        public void onRefund(final String sku);
        public void onError(final String sku, final Error error);
    }

// [ the store's part
//===========================================================================]

    // a checked purchase is granted (restore: the player owned it before this start)
    protected abstract void onGranted(Purchase purchase, boolean restore);

    /**
     * Returns the response body, or null on any failure, which verifyPurchaseOnline counts as not
     * verified.
     */
    protected abstract byte[] httpRequest(String url);

    /**
     * Its result is compared as a string with the server's reply, so case and padding matter.
     */
    protected abstract String md5(String text);

//===========================================================================]
    // binds the store's service; sendDetails: the products' details are sent once it is set up
    protected synchronized void setup(final Hashtable<String, Boolean> consumables,
                     final Activity activity,
                     final String base64Key,
                     final Listener listener,
                     final boolean debug,
                     final String gid,
                     final String vrfyUrl,
                     final boolean sendDetails)
    {
        Log.d(this.tag, this.tag+".i >>>");

        // A second setup without deinit throws, so one instance never holds two bindings.
        if (this.inited)
        {
            throw new IllegalStateException(this.tag+" inited");
        }

        this.consumables = consumables;
        this.activity = activity;
        this.base64Key = base64Key;
        this.listener = listener;
        this.debug = debug;
        this.gameId = gid;
        this.vrfyUrl = vrfyUrl;
        // When true, onServiceConnected fetches details right after the restore;
        // requestProductsInfo can also set it while the session is not ready.
        this.detailsRequested = sendDetails;
        this.inited = true;

        final Intent bind = new Intent(this.bindAction);
        bind.setPackage(this.bindPackage);
        // If the service cannot be bound, inited stays true, so deinit must run before setup can
        // be called again.
        if (!activity.bindService(bind, this, Context.BIND_AUTO_CREATE))
        {
            Log.e(this.tag, this.tag+".i no billing service");
            this.listener.onInited(false);
        }
    }

    //===========================================================================]
    public synchronized void deinit()
    {
        Log.d(this.tag, this.tag+".d");

        // unbindService is tried only after setup; any exception it throws, such as after a bind
        // that failed, is only logged.
        if (this.inited)
        {
            try
            {
                this.activity.unbindService(this);
            }
            catch(final Exception e)
            {
                Log.e(this.tag, this.tag+".d err="+e);
            }
        }
        this.service = null;
        this.inited = false;
        this.ready = false;
        this.detailsRequested = false;
        this.activeSku = null;
    }

    //===========================================================================]
    // on the main thread once the service is bound: it is set up if it supports in-app billing
    @Override
    public synchronized void onServiceConnected(final ComponentName name, final IBinder binder)
    {
        // Starts as an error, so a null binder or a RemoteException leaves ready false.
        int result = RESULT_ERROR;
        try
        {
            this.service = IInAppBillingService.Stub.asInterface(binder);
            if (this.service != null) result = this.service.isBillingSupported(API_VERSION, this.activity.getPackageName(), ITEM_TYPE_INAPP);
        }
        catch(final RemoteException e)
        {
            Log.e(this.tag, this.tag+".oSC err="+e);
        }
        Log.d(this.tag, this.tag+".oSC r="+result);

        // If deinit ran first, inited is false and the session stays not ready.
        this.ready = this.inited && result == RESULT_OK;
        // Called on every connection, including a reconnect after onServiceDisconnected, so the
        // listener may hear it more than once.
        this.listener.onInited(this.ready);
        if (!this.ready) return;

        // The flag is read and cleared under the lock, so a request made before the session was
        // ready triggers exactly one details fetch.
        final boolean details = this.detailsRequested;
        this.detailsRequested = false;
        // The service's calls are synchronous, so the restore and the details fetch run on their
        // own thread, restore first.
        new Thread() {
            @Override
            public void run()
            {
                restorePurchases();
                if (details) queryProductsDetails();
            }
        }.start();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
        // ready is left as it is; a purchase made before reconnection then fails inside its try
        // block and returns GENERAL_ERROR.
        this.service = null;
    }

    //===========================================================================]
    // shows the store's buy screen, whose answer comes to onActivityResult
    public synchronized PurchaseResponseCode purchase(final String sku, final String payload)
    {
        Log.d(this.tag, this.tag+".p> aS="+this.activeSku);

        // Checks run in order: not ready, then an empty SKU, then a buy already open; any service
        // failure leaves GENERAL_ERROR.
        PurchaseResponseCode result = PurchaseResponseCode.GENERAL_ERROR;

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
                // The store keeps payload as the developer payload and returns it in the purchase
                // data, which is later sent to the server as tag.
                final Bundle answer = this.service.getBuyIntent(API_VERSION, this.activity.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
                final int r = answer.getInt("RESPONSE_CODE", RESULT_ERROR);
                if (r == RESULT_OK)
                {
                    // Set before the screen opens, so a second purchase call gets IN_PROGRESS
                    // until onActivityResult clears it.
                    this.activeSku = sku;
                    final PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
                    this.activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
                    // OK means only that the buy screen opened; payment shows up later in
                    // onActivityResult.
                    result = PurchaseResponseCode.OK;
                }
                else
                {
                    Log.e(this.tag, this.tag+".p buy intent r="+r);
                }
            }
            catch(final Exception e)
            {
                Log.e(this.tag, this.tag+".p err="+e);
                // Cleared so that a failure to open the screen does not block later purchases.
                this.activeSku = null;
            }
        }

        Log.d(this.tag, this.tag+".p< r="+result);

        return result;
    }

    //===========================================================================]
    // the buy screen's answer
    public synchronized void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Results with other request codes, or results that arrive when no buy is open, are
        // ignored.
        if (requestCode != REQUEST_CODE_PURCHASE || this.activeSku == null) return;

        final String sku = this.activeSku;
        // Cleared before parsing, so a new purchase may start while this one is still being
        // checked.
        this.activeSku = null;

        // A null intent, or one without RESPONSE_CODE, counts as RESULT_ERROR, which is 6.
        final int response = data == null ? RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", RESULT_ERROR);
        Log.d(this.tag, this.tag+".oAR rc="+resultCode+" r="+response);

        Purchase purchase = null;
        try
        {
            // Both the activity's RESULT_OK and the store's code 0 are required; anything else, or
            // data that fails to parse, leaves purchase null.
            if (resultCode == Activity.RESULT_OK && response == RESULT_OK)
            {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            }
        }
        catch(final Exception e)
        {
            Log.e(this.tag, this.tag+".oAR err="+e);
        }

        if (purchase == null)
        {
            // The error's code is the store's response code: 6 when none came, or 0 when the data
            // failed to parse.
            this.listener.onError(sku, new Error(response, "Purchase failed."));
            return;
        }

        // the checks go online: off the main thread
        final Purchase p = purchase;
        new Thread() {
            @Override
            public void run()
            {
                final Error error = grant(p, false);
                // onError is called from this worker thread, not from the main thread.
                if (error != null) InAppBilling.this.listener.onError(sku, error);
            }
        }.start();
    }

    //===========================================================================]
    public synchronized void requestProductsInfo()
    {
        // If setup has not yet run, setup's sendDetails later overwrites this flag.
        if (!this.ready)
        {
            // sent once the service is set up
            this.detailsRequested = true;
            return;
        }

        // Once the session is ready, each call starts its own fetch thread, so two quick calls
        // produce two onGotSkuDetails replies.
        new Thread() {
            @Override
            public void run()
            {
                queryProductsDetails();
            }
        }.start();
    }

//===========================================================================]

    // what the player owns: consumables left unconsumed are consumed and granted, the others restored
    private void restorePurchases()
    {
        try
        {
            // Pages through the owned list: each answer may carry a continuation token for the
            // next request, and the token is null on the last page.
            String continuationToken = null;
            do
            {
                final Bundle answer = this.service.getPurchases(API_VERSION, this.activity.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                // A bad response code throws and ends the whole restore; pages already handled
                // stay handled.
                checkResponse(answer);
                final List<String> data = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                final List<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // data and signatures are parallel lists: entry i of one matches entry i of the
                // other.
                for(int i = 0; i < data.size(); ++i)
                {
                    final Purchase p = new Purchase(data.get(i), signatures.get(i));
                    // Any state other than purchased (0) is reported as a refund and not granted.
                    if (p.state != 0)
                    {
                        this.listener.onRefund(p.sku);
                        continue;
                    }
                    // A failed check is only logged here; the listener hears no onError during the
                    // restore.
                    final Error error = grant(p, true);
                    if (error != null) Log.e(this.tag, this.tag+".rP "+p.sku+" "+error);
                }
                continuationToken = answer.getString("INAPP_CONTINUATION_TOKEN");
            }
            while (continuationToken != null);
        }
        catch(final Exception e)
        {
            // Any exception, including bad JSON in a single entry, stops the rest of the restore.
            Log.e(this.tag, this.tag+".rP err="+e);
        }
    }

    // checks the purchase (signature, then online) and grants it, consuming a consumable first; gives the error that stopped it
    private Error grant(final Purchase p, final boolean restore)
    {
        if (!verifySignature(p))
        {
            return new Error(ERROR_CODE_BAD_SIGNATURE, "Purchase signature verification failed.");
        }
        // The signature is checked first, so the server is only asked about data that already
        // verifies locally.
        if (!verifyPurchaseOnline(p))
        {
            return new Error(ERROR_CODE_ONLINE_VERIFY_FAILED, "Purchase cannot be verified, please retry later.");
        }
        try
        {
            // A SKU missing from the table counts as not consumable: it is not consumed, and when
            // restored it is reported as a restore.
            final Boolean consumable = this.consumables.get(p.sku);
            final int consumed = consumable != null && consumable.booleanValue()
                    ? this.service.consumePurchase(API_VERSION, this.activity.getPackageName(), p.token) : RESULT_OK;
            // not owned: the restore and a buy were checking the same purchase at once, and the other consumed and granted it
            if (consumed == RESULT_ITEM_NOT_OWNED) return null;
            if (consumed != RESULT_OK)
            {
                return new Error(ERROR_CODE_DEFAULT, "Purchase cannot be consumed, please retry later.");
            }
            // Example: a consumable found during the restore gives restore false, so it is
            // reported as a new purchase; a non-consumable found during the restore gives true.
            onGranted(p, restore && (consumable == null || !consumable.booleanValue()));
        }
        catch(final Exception e)
        {
            Log.e(this.tag, this.tag+".g err="+e);
            return new Error(ERROR_CODE_DEFAULT, "Purchase cannot be processed, please retry later.");
        }
        return null;
    }

    private void queryProductsDetails()
    {
        ProductInfo[] infos = null;
        try
        {
            final Bundle query = new Bundle();
            // Asks for every SKU in the consumables table, whether consumable or not.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(this.consumables.keySet()));
            final Bundle answer = this.service.getSkuDetails(API_VERSION, this.activity.getPackageName(), ITEM_TYPE_INAPP, query);
            checkResponse(answer);
            final List<String> details = answer.getStringArrayList("DETAILS_LIST");
            infos = new ProductInfo[details.size()];
            for(int i = 0; i < infos.length; ++i)
            {
                final JSONObject d = new JSONObject(details.get(i));
                infos[i] = new ProductInfo();
                infos[i].sku = d.optString("productId");
                infos[i].price = d.optString("price");
                infos[i].name = d.optString("title");
                infos[i].description = d.optString("description");
                // Converts micros to a plain decimal: 1990000 at scale 6 is 1.990000, which strips
                // to 1.99; 10000000 strips to 1E+1, and toPlainString prints it as 10.
                if (d.has("price_amount_micros")) infos[i].priceAmount = BigDecimal.valueOf(d.getLong("price_amount_micros"), 6).stripTrailingZeros().toPlainString();
                // A missing currency code stays null; the other text fields fall back to empty
                // strings.
                infos[i].priceCurrencyCode = d.optString("price_currency_code", null);
            }
        }
        catch(final Exception e)
        {
            Log.e(this.tag, this.tag+".qPD err="+e);
        }
        // Called in every case: infos is null if the failure came before the array was made, and
        // holds null entries if parsing stopped partway.
        this.listener.onGotSkuDetails(infos);
    }

    // true where the purchase data is signed with the private half of the app's base64 public key
    private boolean verifySignature(final Purchase p)
    {
        try
        {
            final Signature sig = Signature.getInstance("SHA1withRSA");
            // A null or malformed key or signature throws inside the try and so counts as not
            // verified.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this.base64Key, Base64.DEFAULT))));
            sig.update(p.data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(p.signature, Base64.DEFAULT));
        }
        catch(final Exception e)
        {
            Log.e(this.tag, this.tag+".vS err="+e);
        }
        return false;
    }

    // asks the game's server (at vrfyUrl) whether the purchase is real; it answers with the hash only it can make
    private boolean verifyPurchaseOnline(final Purchase p)
    {
        // The millisecond time goes into both hashes and into the request, so the expected answer
        // differs from one request to the next.
        final String sTime = ""+System.currentTimeMillis();
        // The data and signature, joined by a comma and then Base64-encoded without line breaks,
        // form the data parameter.
        final String dParam = Base64.encodeToString((p.data + "," + p.signature).getBytes(), Base64.NO_WRAP);
        // sign is md5(md5(d) + time + gameId + storeId); the expected reply is md5(d + time +
        // gameId + storeId + "true").
        final String sSig = md5(md5(dParam) + sTime + this.gameId + this.storeId);
        final String pResp = md5(dParam + sTime + this.gameId + this.storeId + "true");

        String sUrl = (this.vrfyUrl == null || this.vrfyUrl.length() < 1) ? VERIFY_PURCHASE_ONLINE_URL_DEFAULT : this.vrfyUrl;
        if (!sUrl.endsWith("?") && !sUrl.endsWith("&")) sUrl += sUrl.contains("?") ? "&" : "?";
        // The sign and time are hex and digits, so they go in unencoded; a null payload becomes an
        // empty tag.
        sUrl += VERIFY_PURCHASE_ONLINE_URL_PARAMS.replace("[d]", urlEncode(dParam)).replace("[s]", sSig).replace("[t]", sTime)
                .replace("[gid]", urlEncode(this.gameId)).replace("[sid]", ""+this.storeId)
                .replace("[tag]", urlEncode(p.payload)).replace("[sandbox]", this.debug ? "1" : "0");

        // The full URL is logged only in debug mode, which also sends sandbox=1.
        if (this.debug) Log.d(this.tag, this.tag+".vPO URL='"+sUrl+"'");
        final byte[] bb = httpRequest(sUrl);
        // The body is decoded with the default charset and must equal the expected hash exactly,
        // so a trailing newline in the reply fails the check.
        final boolean result = bb != null && pResp.equals(new String(bb));
        Log.d(this.tag, this.tag+".vPO r-"+(result?1:0));
        return result;
    }

    private static String urlEncode(final String s)
    {
        try
        {
            // URLEncoder turns spaces into +, which are then changed to %20; null becomes an empty
            // string.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        }
        catch(final Exception e)
        {
            // Java requires UTF-8 on every platform, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    private static void checkResponse(final Bundle answer) throws RemoteException
    {
        final int result = answer.getInt("RESPONSE_CODE", RESULT_ERROR);
        // A missing code counts as error 6; throwing RemoteException lets callers handle it in the
        // catch blocks they already have.
        if (result != RESULT_OK) throw new RemoteException("response "+result);
    }
}

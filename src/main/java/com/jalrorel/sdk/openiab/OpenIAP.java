/*
 * Runs one in-app purchase at a time against a single store through an OpenIabHelper and reports
 * the results to a StateListener. init starts an asynchronous setup; on success its callback sets
 * ready and queries the owned purchases and the details of every listed product. purchase claims
 * activeSku, then shows the dialog and launches the store's flow on the UI thread. The flow's
 * result must come back through onActivityResult. Public and callback methods synchronize on the
 * instance, and the unsynchronized helpers are called only from them.
 */
package com.jalrorel.sdk.openiab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import org.onepf.oms.IabResult;
import org.onepf.oms.Inventory;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.Purchase;
import org.onepf.oms.SkuDetails;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

// Purchases through the OpenIAB library: the store named by storeId, set up with its key
public final class OpenIAP
{
    private static final String TAG = "OpenIAP";

    // request code of the store's purchase activity
    private static final int PURCHASE_REQUEST_CODE = 10001;

    private static volatile OpenIAP inst = null;

    // used by the closures that show and hide the "Processing..." dialog
    Activity activity = null;
    ProgressDialog progressDialog = null;

    private OpenIabHelper helper = null;
    private StateListener stateListener = null;
    private Hashtable<String, Boolean> consumableFlags = null;
    private boolean debug = false;
    private boolean ready = false;

    // the purchase in progress, until it is granted or fails
    private String activeSku = null;

    private OpenIAP()
    {
    }

    public static synchronized OpenIAP getInstance()
    {
        if (inst == null) inst = new OpenIAP();
        return inst;
    }

    public synchronized void init(final Activity act, final Options opt, final boolean dbg)
    {
        // A live helper means init already ran; deinit nulls it, so init may run again after
        // deinit.
        if (helper != null)
        {
            throw new IllegalStateException(TAG + " inited");
        }

        activity = act;
        debug = dbg;
        consumableFlags = opt.consumableFlags;
        stateListener = opt.stateListener;

        // The helper gets a map with one entry, storeId to its key, so only that store is set up.
        Hashtable<String, String> storeKeys = new Hashtable<String, String>();
        storeKeys.put(opt.storeId, opt.b64k);
        helper = new OpenIabHelper(act, storeKeys);
        // Setup is asynchronous: until onSetupFinished sets ready, purchase returns NOT_INITED.
        helper.startSetup(new OpenIabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                onSetupFinished(result);
            }
        });
    }

    public synchronized void deinit()
    {
        // Clearing ready and activeSku makes later purchase calls return NOT_INITED rather than
        // IN_PROGRESS.
        if (helper != null) helper.dispose();
        helper = null;
        ready = false;
        activeSku = null;
        if (activity != null) activity.runOnUiThread(new DismissProcessingDialog(this));
    }

    public synchronized PurchaseResponseCode purchase(final String sku, final String tag)
    {
        if (debug) Log.d(TAG, "purchase(" + sku + ", " + tag + ")");

        if (!ready) return PurchaseResponseCode.NOT_INITED;

        // one purchase at a time
        if (activeSku != null) return PurchaseResponseCode.IN_PROGRESS;

        // Claimed before anything is posted, so a second call right after returns IN_PROGRESS even
        // though the flow has not launched yet.
        activeSku = sku;
        activity.runOnUiThread(new ShowProcessingDialog(this));
        // Posted after the dialog, so the UI thread shows the dialog first; launchPurchase then
        // takes this object's lock.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                launchPurchase(sku, tag);
            }
        });
        // OK only means the flow was queued; the outcome comes later through onPurchase or
        // onError.
        return PurchaseResponseCode.OK;
    }

    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The Activity has to pass its results here; the store's result reaches onPurchaseFinished
        // through this call.
        if (helper != null) helper.handleActivityResult(requestCode, resultCode, data);
    }

    private synchronized void launchPurchase(String sku, String tag)
    {
        // stopped meanwhile
        if (helper == null) return;

        // tag is the flow's last argument; grant later reports the purchase's developer payload as
        // the tag.
        helper.launchPurchaseFlow(activity, sku, PURCHASE_REQUEST_CODE, new OpenIabHelper.OnIabPurchaseFinishedListener()
        {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
            {
                onPurchaseFinished(result, purchase);
            }
        }, tag);
    }

    private synchronized void onSetupFinished(IabResult result)
    {
        Log.d(TAG, "setup: " + result);

        // The listener hears of a failure too; in that case no inventory is queried and
        // onGotSkuDetails is never called.
        ready = result.isSuccess();
        stateListener.onInited(ready);

        // owned purchases and the products' details
        if (ready)
        {
            // true also asks for product details; the list holds every key of consumableFlags,
            // consumable or not.
            helper.queryInventoryAsync(true, new ArrayList<String>(consumableFlags.keySet()), new OpenIabHelper.QueryInventoryFinishedListener()
            {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                {
                    onInventory(result, inventory);
                }
            });
        }
    }

    private synchronized void onInventory(IabResult result, Inventory inventory)
    {
        if (debug) Log.d(TAG, "inventory: " + result);

        // Stays null when the query fails, so the listener gets null rather than an empty array.
        ProductInfo[] infos = null;
        if (result.isSuccess())
        {
            // unconsumed consumables are consumed and granted, non-consumables restored
            for (Purchase purchase : inventory.getAllPurchases())
            {
                // Each goes through finish, which leaves activeSku alone unless the sku matches
                // it.
                grant(purchase);
            }

            Vector<ProductInfo> v = new Vector<ProductInfo>();
            for (String sku : consumableFlags.keySet())
            {
                SkuDetails details = inventory.getSkuDetails(sku);
                // Products the store has no details for are skipped: with three listed and one
                // unknown, two infos are sent.
                if (details != null)
                {
                    v.add(new ProductInfo(sku, details.getPrice(), details.getTitle(), details.getDescription()));
                }
            }
            infos = v.toArray(new ProductInfo[v.size()]);
        }
        stateListener.onGotSkuDetails(infos);
    }

    private synchronized void onPurchaseFinished(IabResult result, Purchase purchase)
    {
        if (debug) Log.d(TAG, "purchase finished: " + result);

        // On failure the active sku is reported with a null tag, and the purchase object is not
        // read.
        if (result.isSuccess()) grant(purchase);
        else finish(activeSku, null, result);
    }

    // a consumable is granted once it is consumed, so that it can be bought again
    private void grant(Purchase purchase)
    {
        // A consumable is reported only from onConsumed, so a failed consume ends in onError, not
        // onPurchase.
        if (isConsumable(purchase.getSku()))
        {
            helper.consumeAsync(purchase, new OpenIabHelper.OnConsumeFinishedListener()
            {
                public void onConsumeFinished(Purchase purchase, IabResult result)
                {
                    onConsumed(purchase, result);
                }
            });
        }
        else
        {
            finish(purchase.getSku(), purchase.getDeveloperPayload(), null);
        }
    }

    private synchronized void onConsumed(Purchase purchase, IabResult result)
    {
        if (debug) Log.d(TAG, "consumed: " + result);

        finish(purchase.getSku(), purchase.getDeveloperPayload(), result.isSuccess() ? null : result);
    }

    private void finish(String sku, String tag, IabResult error)
    {
        // the purchase in progress ends here
        if (sku != null && sku.equals(activeSku))
        {
            activeSku = null;
            activity.runOnUiThread(new DismissProcessingDialog(this));
        }

        // The wrapped IabResult reaches the listener as an Error.
        if (error == null) stateListener.onPurchase(sku, tag);
        else stateListener.onError(sku, new Error(error));
    }

    private boolean isConsumable(String sku)
    {
        Boolean b = consumableFlags.get(sku);
        // An unlisted sku, or a null flag, counts as non-consumable.
        return b != null && b;
    }


    public static interface StateListener
    {
        public void onInited(boolean ok);
        public void onPurchase(String sku, String tag);
        public void onRefund(String sku);
        public void onError(String sku, Error error);
        public void onGotSkuDetails(ProductInfo[] infos);
    }

    public static final class Error
    {
        private final IabResult result;

        private Error(IabResult result)
        {
            this.result = result;
        }

        // the purchase's signature did not verify with the store's key
        public boolean isOnlineVerifyFailed()
        {
            return result.getResponse() == OpenIabHelper.IABHELPER_VERIFICATION_FAILED;
        }

        @Override
        public String toString()
        {
            return result.toString();
        }
    }

    public static enum PurchaseResponseCode
    {
        OK,
        NOT_INITED,
        IN_PROGRESS;

        public final boolean isSuccess()
        {
            return this == OK;
        }
    }

    /**
     * Read once by init: storeId and b64k make the helper's single key entry, and consumableFlags
     * gives the product list.
     */
    public static class Options
    {
        public String storeId = null;
        public Hashtable<String, Boolean> consumableFlags = null;
        public String b64k = null;
        public StateListener stateListener = null;
    }

    public static class ProductInfo
    {
        public String sku = null;
        public String price = null;
        public String name = null;
        public String description = null;

        public ProductInfo(String sku, String price, String name, String description)
        {
            this.sku = sku;
            this.price = price;
            this.name = name;
            this.description = description;
        }
    }
}

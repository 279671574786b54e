package com.jalrorel.sdk.bazaar;

import android.app.Activity;

import com.jalrorel.sdk.google.InAppBilling;

import java.util.Hashtable;

// Bazaar purchases over its in-app billing service, which serves Google Play's version-3 interface under its own
// bind intent. The products' details are sent once the service is set up. The online check goes to the default
// URL unless the system property com.jalrorel.sdk.bazaar.verifyUrl points it elsewhere.
public final class BazaarIAP extends InAppBilling
{
    private static final String TAG = "BzIap_";

    private static final int VERIFY_PURCHASE_ONLINE_STORE_ID = 7; // the billing front's number for Bazaar
    private static final String VERIFY_PURCHASE_ONLINE_URL_PROPERTY = "com.jalrorel.sdk.bazaar.verifyUrl";

    private static final BazaarIAP inst = new BazaarIAP();

    private StateListener stateListener = null;

    private BazaarIAP()
    {
        super(TAG, "ir.cafebazaar.pardakht.InAppBillingService.BIND", "com.farsitel.bazaar", VERIFY_PURCHASE_ONLINE_STORE_ID);
    }

    public static BazaarIAP getInstance()
    {
        return inst;
    }

//===========================================================================]
    public interface StateListener extends Listener
    {
        public void onPurchase(final String sku);
    }

//===========================================================================]
    // products: sku -> consumable?; billingKey: the app's base64 public key; key: no line needs it
    public synchronized void init(final Hashtable<String, Boolean> products,
                     final Activity activity,
                     final String billingKey,
                     final StateListener stateListener,
                     final String key,
                     final boolean debug,
                     final String gid)
    {
        this.stateListener = stateListener;
        setup(products, activity, billingKey, stateListener, debug, gid, System.getProperty(VERIFY_PURCHASE_ONLINE_URL_PROPERTY), true);
    }

    public PurchaseResponseCode purchase(final String sku)
    {
        return purchase(sku, null);
    }

    // a restored product is reported as bought: Bazaar's listener has no restore
    @Override
    protected void onGranted(final Purchase purchase, final boolean restore)
    {
        this.stateListener.onPurchase(purchase.sku);
    }

    @Override
    protected byte[] httpRequest(final String url)
    {
        return Utils.httpRequest(url);
    }

    @Override
    protected String md5(final String text)
    {
        return Utils.MD5(text);
    }
}

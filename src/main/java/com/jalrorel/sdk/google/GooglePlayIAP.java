/*
 * Google Play's store part of InAppBilling. A single instance binds the Play Store's billing
 * service, passes the game's own verify URL through, and does not send product details at setup,
 * so they must be asked for with requestProductsInfo. It reports each granted purchase to the
 * listener as a purchase or a restore, together with its payload. It also supplies the HTTP fetch
 * and the MD5 hash that the online check uses.
 */
package com.jalrorel.sdk.google;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Hashtable;

// Google Play purchases over its in-app billing service (version 3); the developer payload is the game's tag
public final class GooglePlayIAP extends InAppBilling
{
    private static final String TAG = "GPIap_";

    private static final int VERIFY_PURCHASE_ONLINE_STORE_ID = 4; // the billing front's number for Google Play

    private static final GooglePlayIAP inst = new GooglePlayIAP();

    private StateListener stateListener = null;

    private GooglePlayIAP()
    {
        super(TAG, "com.android.vending.billing.InAppBillingService.BIND", "com.android.vending", VERIFY_PURCHASE_ONLINE_STORE_ID);
    }

    public static GooglePlayIAP getInstance()
    {
        return inst;
    }

//===========================================================================]
    public interface StateListener extends Listener
    {
        public void onPurchase(final String sku, final String tag);
        public void onRestore(final String sku, final String tag);
    }

//===========================================================================]
    // consumables: sku -> consumable?; vrfyUrl: the game's server for the online check
    public synchronized void init(final Hashtable<String, Boolean> consumables,
                     final Activity activity,
                     final String base64Key,
                     final StateListener stateListener,
                     final boolean debug,
                     final String gid,
                     final String vrfyUrl)
    {
        this.stateListener = stateListener;
        setup(consumables, activity, base64Key, stateListener, debug, gid, vrfyUrl, false);
    }

    @Override
    protected void onGranted(final Purchase purchase, final boolean restore)
    {
        // restore is true only for a product not marked consumable that was found owned when the
        // service was set up; restored consumables arrive here as purchases.
        if (restore) this.stateListener.onRestore(purchase.sku, purchase.payload);
        else this.stateListener.onPurchase(purchase.sku, purchase.payload);
    }

    @Override
    protected byte[] httpRequest(final String url)
    {
        HttpURLConnection con = null;
        try
        {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setUseCaches(false);
            // Any status other than 200 gives null, which the online check treats as a failure.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            final InputStream in = con.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            // Copies until read reports the end of the stream.
            for(int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
        catch(final Exception e)
        {
            System.out.println(TAG+".hR exc="+e);
            return null;
        }
        finally
        {
            if (con != null) con.disconnect();
        }
    }

    @Override
    protected String md5(final String text)
    {
        try
        {
            // %032x pads with leading zeros, which BigInteger drops; a digest whose first byte is
            // 0x0a would otherwise print as 31 hex digits. Signum 1 keeps the number positive.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        }
        catch(final Exception e)
        {
            // Java requires every platform to provide MD5 and UTF-8, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }
}

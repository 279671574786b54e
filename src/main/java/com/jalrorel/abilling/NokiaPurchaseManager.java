/*
 * Adapts the NokiaIAP singleton to IPurchaseManager on API level JELLY_BEAN or newer and relays
 * its callbacks to one IPurchaseEventListener under the Nokia store id. start parses consumable
 * flags, initialises the singleton with this object as listener and hooks activity results only if
 * init reports success; stop deinitialises and unhooks. On older devices start, stop and activity
 * forwarding do nothing. m_bEnabled gates addPurchase and takes the init result from onInited.
 */
package com.jalrorel.abilling;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.nokia.NokiaIAP;

import java.util.Hashtable;

public class NokiaPurchaseManager implements IPurchaseManager, NokiaIAP.StateListener
{
    private static final boolean DEBUG = false;
    
    private static final byte keyBytes[] = new byte[] { 'P','L','A','C','E','H','O','L','D','E','R' };

    private IPurchaseEventListener purchaseEventListener = null;

    private boolean m_bEnabled = false;
    
    @Override
    public boolean start (IPurchaseEventListener listener, String b64k, String additionalParams)
    {
        boolean res = false;
        

        // Below JELLY_BEAN start fails without logging, leaving the listener unset and the manager
        // disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            return res;
        }
        
        if (listener == null)
        {
            Log.e(getClass().getName(), "Start failed. listener == null");
            return res;
        }
        
        if (additionalParams == null || additionalParams.length() == 0)
        {
            Log.e(getClass().getName(), "Possible error! need additionalParams!");
        }
        
        // Set before init; onInited may replace it, and a false init return or an exception resets
        // it in the catch.
        m_bEnabled = true; // for menu      
        purchaseEventListener = listener;
        Hashtable<String,Boolean> consumables = parseConsumables(additionalParams);
        
        try
        {
            // A false return is turned into an exception so both failure paths share the catch,
            // which also skips registering the activity listener.
            if(!NokiaIAP.getInstance().init(consumables, HCApplication.getInstance(), this, DEBUG))
                throw new Exception("N_B init err");
            HCApplication.addListener(activityEventListener);
            res = true;
        }
        catch(Exception e)
        {
            m_bEnabled = false;
            e.printStackTrace();
        }
                
        return res;
    }

    @Override
    public void stop ()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;
        
        // Deinit errors are printed and do not prevent the flag reset or the listener removal.
        try { NokiaIAP.getInstance().deinit(); } catch(Exception e) { e.printStackTrace(); }
        m_bEnabled = false;
        HCApplication.removeListener(activityEventListener);
    }

    @Override
    public boolean isStarted ()
    {
        return m_bEnabled;
    }

    @Override
    public boolean addPurchase (String sReference, int nQuantity, Hashtable<String,String> additionalParams)
    {
        if (!m_bEnabled)
        {
            Log.e(getClass().getName(), "addPurchase failed. not enabled!");
            return false;
        }
        
        if (sReference == null || sReference.length() <= 0)
        {
            return false;
        }
        
        boolean bOk = false;
        try
        {
            NokiaIAP.PurchaseResponseCode result = NokiaIAP.getInstance().purchase(sReference);
            // Only the OK code counts as success; every other code is logged.
            if(result == NokiaIAP.PurchaseResponseCode.OK) bOk = true;
            else Log.e(getClass().getName(), "NKPM error: " + result);
        }
        catch(Exception e) { e.printStackTrace(); }
        
        return bOk;
    }
    
    @Override
    public void onInited(boolean ok)
    {
        m_bEnabled = ok;
    }
    
    @Override
    public void onPurchase(String sku)
    {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_NOKIA, sku, 1, Const.ABILLING_PURCHASE_STATE_PURCHASED, null, null);

    }

    @Override
    public void onRefund(String sku)
    {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_NOKIA, sku, 1, Const.ABILLING_PURCHASE_STATE_REFUNDED, null, null);
    }

    @Override
    public void onError(String sku, NokiaIAP.Error e)
    {
        // A user cancellation is dropped without notifying the listener; a null error is still
        // reported as failed.
        if(e == null || !e.isUserCanceled())
            purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_NOKIA, sku, 1, Const.ABILLING_PURCHASE_STATE_FAILED, null, null);
    }

    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener()
    {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                try
                {
                    NokiaIAP.getInstance().onActivityResult(
                            requestCode, resultCode, data);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

    };

    @Override
    public void finishTransaction(Object oTransaction)
    {
        
    }

    @Override
    public void requestProductsInfo()
    {
        Log.v("NokiaPurchaseManager", "requestProductsInfo");
    }
    
    /**
     * Treats the whole parameter string as the sku=flag list, with no PRDCTS markers. For a=1;b=0
     * it yields a true and b false; entries without exactly one equals sign or with an empty sku
     * are skipped, and a duplicate sku keeps the last value.
     */
    private final Hashtable<String,Boolean> parseConsumables(String params)
    {
        Hashtable<String,Boolean> ret = new Hashtable<String,Boolean>();
        
        if(params == null || params.length() <= 0) return ret;
 
        try
        {
            final String strDelim = ";";
            String[] skus = params.split(strDelim);
            for(int i = 0; i < skus.length; ++i)
            {
                final String strDelim2 = "=";
               
                String[] sepBuffer = skus[i].split(strDelim2);
                if(sepBuffer == null || sepBuffer.length!=2) continue;

                if(sepBuffer[0] == null || sepBuffer[0].length() <= 0) continue;
                
                boolean b = false;
                try
                {
                    b = "1".equals(sepBuffer[1]);
                }catch(Exception e) {}
                
                ret.put(sepBuffer[0], b);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return ret;
    }
}

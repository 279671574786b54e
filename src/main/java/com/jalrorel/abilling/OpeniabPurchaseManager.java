/*
 * Adapts the OpenIAP singleton to IPurchaseManager and relays its callbacks to one
 * IPurchaseEventListener under the OpenIAB store id. start requires a key, a listener, non-empty
 * parameters and a STOREID section, builds an OpenIAP.Options carrying the store id, consumable
 * flags, key and this object as state listener, initialises the singleton and hooks activity
 * results; stop reverses this. m_bEnabled is set only after init returns without throwing and
 * afterwards follows onInited. Product details are flattened into one delimited string with four
 * fields per product.
 */
package com.jalrorel.abilling;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.openiab.OpenIAP;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpeniabPurchaseManager implements IPurchaseManager, OpenIAP.StateListener
{
    static private final boolean DEBUG = false;
    
    /**
     * Used both as the log tag and as a prefix repeated inside each message.
     */
    static private final String DEBUG_TAG = new String(new byte[] {'O','_','I','B','_','P','u','r','c','h','a','s','e','r'});

    private IPurchaseEventListener purchaseEventListener = null;
    
    private boolean m_bEnabled = false;
    
    @Override
    public boolean start(IPurchaseEventListener listener, String b64k, String additionalParams)
    {
        boolean res = false;
        
        if(b64k==null || b64k.length()==0)
        {
            Log.e(DEBUG_TAG, DEBUG_TAG+ " Start failed. The billing key argument is EMPTY but OpenStore requires it");
            return res;
        }
        
        if(listener == null)
        {
            Log.e(DEBUG_TAG, DEBUG_TAG+ " Start failed. listener == null");
            return res;
        }
        
        // Empty parameters are fatal here because the store id can only come from them.
        if(additionalParams==null || additionalParams.length()==0)
        {
            Log.e(DEBUG_TAG, DEBUG_TAG+ " Start failed! need additionalParams!");
            return res;
        }
        
        // For STOREID--BEGINxSTOREID--END this yields x; a missing section yields null and stops
        // start below.
        String sId = getParamValue(additionalParams, "STOREID");
        Log.v(DEBUG_TAG, DEBUG_TAG+" sId:'"+sId+"'");
        
        if(sId==null || sId.length()==0)
        {
            Log.e(DEBUG_TAG, DEBUG_TAG+ " Start failed. storeId == null");
            return res;
        }
        
        try
        {
            // Stored before init so any callback raised by the singleton finds the listener set.
            purchaseEventListener = listener;
            
            Hashtable<String,Boolean> consumables = parseConsumables(additionalParams);
            
            OpenIAP.Options options = new OpenIAP.Options();
            options.storeId = sId;
            options.consumableFlags = consumables;
            options.b64k = b64k;
            options.stateListener = this;
            
            // An exception from init skips the pause, the enabling and the activity hook, and
            // start returns false.
            OpenIAP.getInstance().init(HCApplication.getInstance(), options, DEBUG);
            
            HCApplication.addListener(activityEventListener);
            
            // wait
            SystemClock.sleep(10);
            
            // Enabled only after init returned normally; a later onInited call replaces this
            // value.
            m_bEnabled = true;
            
            res = true;
        }
        catch(Exception e)
        {
            Log.e(DEBUG_TAG, DEBUG_TAG+" Start failed. Exception: " + e);
            e.printStackTrace();
            m_bEnabled = false;
        }
        
        return res;
    }
    
    @Override
    public void stop()
    {
        OpenIAP.getInstance().deinit();
        m_bEnabled = false;
        HCApplication.removeListener(activityEventListener);
    }
    
    @Override
    public boolean isStarted()
    {
        return m_bEnabled;
    }

    @Override
    public boolean addPurchase(String sReference, int nQuantity, Hashtable<String,String> additionalParams)
    {
        if(!m_bEnabled)
        {
            Log.e(DEBUG_TAG, DEBUG_TAG+" addPurchase failed. not enabled!");
            return false;
        }
        
        if(sReference==null || sReference.length()<=0)
        {
            return false;
        }
        
        boolean bOk = false;
        try
        {
            String sTag = (additionalParams==null) ? null : (additionalParams.get(IPurchaseEventListener.TAG_TAG));
            OpenIAP.PurchaseResponseCode result = OpenIAP.getInstance().purchase(sReference, sTag);
            // Non-success codes are logged and give false; exceptions are printed and also give
            // false.
            if(result.isSuccess()) bOk = true;
            else Log.e(DEBUG_TAG, DEBUG_TAG+" addPurchase error: " + result);
        }
        catch(Exception e) { e.printStackTrace(); }
        
        return bOk;
    }
    
    @Override
    public void onInited(boolean ok)
    {
        // Logs the init result as 1 or 0 before storing it as the enabled flag.
        Log.v(DEBUG_TAG, DEBUG_TAG+" ok-" + (ok?1:0));
        
        m_bEnabled = ok;
    }
 
    @Override
    public void onPurchase(String sku, String tag)
    {
        // The tag map exists only when the callback supplies a tag, otherwise the listener gets
        // null.
        Hashtable<String,String> additionalInfo = null;
        if(tag != null) {
        	additionalInfo = new Hashtable<String,String>();
        	additionalInfo.put(IPurchaseEventListener.TAG_TAG, tag);
        }
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_OPENIAB, sku, 1, Const.ABILLING_PURCHASE_STATE_PURCHASED, null, additionalInfo);
    }

    
    @Override
    public void onRefund(String sku)
    {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_OPENIAB, sku, 1, Const.ABILLING_PURCHASE_STATE_REFUNDED, null, null);
    }


    @Override
    public void onError(String sku, OpenIAP.Error e)
    {
        // A failed online verification maps to its own state; a null or any other error reports
        // plain failure.
        int status = Const.ABILLING_PURCHASE_STATE_FAILED;
        if(e != null && e.isOnlineVerifyFailed()) {
            status = Const.ABILLING_PURCHASE_STATE_FAILED_VERIFY;
        }
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_OPENIAB, sku, 1, status, null, null);
    }

    @Override
    public void onGotSkuDetails(OpenIAP.ProductInfo[] infos)
    {
        // Each non-null product becomes sku, price, name and description joined by FIELD_DELIM and
        // closed by REC_DELIM, with null fields as empty text; no price amount or currency fields
        // are added. A product with only sku a set gives a FD FD FD RD.
        String results = "";
    	if(infos != null){
    		for(int i = 0; i < infos.length; i++) {
        		OpenIAP.ProductInfo info = infos[i];
        		if(info != null) {
        			results += ""
                        + ((info.sku==null)?"":info.sku)+IPurchaseEventListener.FIELD_DELIM // 0
                        + ((info.price==null)?"":info.price)+IPurchaseEventListener.FIELD_DELIM // 1
                        + ((info.name==null)?"":info.name)+IPurchaseEventListener.FIELD_DELIM // 2
                        + ((info.description==null)?"":info.description) // 3
                        + IPurchaseEventListener.REC_DELIM;
                }
    		}
    	}
        purchaseEventListener.handleSkuDetails(Const.ABILLING_TYPE_OPENIAB, results);
    }
    
    /**
     * Returns the text between NAME--BEGIN and NAME--END, or null when either argument is empty or
     * nothing matches; the greedy group reaches the last end marker on a line.
     */
    private final String getParamValue(String params, String param)
    {
        String strValue = null;
        if(params == null || params.length() <= 0) return strValue;
        
        if(param==null || param.length()<=0) return strValue;

        try
        {
            String strPattern = new String(param+"--BEGIN(.*)"+param+"--END");
            
            Pattern p = Pattern.compile(strPattern);
            Matcher m = p.matcher(params);
            if(m.find())
            {
                strValue = m.group(1);
            }
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return strValue;
    }
    /**
     * Parses the PRDCTS section as semicolon-separated sku=flag entries, flag 1 meaning true and
     * anything else false; a=1;b=2 gives a true and b false, and entries without exactly one
     * equals sign or with an empty sku are skipped.
     */
    private final Hashtable<String,Boolean> parseConsumables(String params)
    {
        Hashtable<String,Boolean> ret = new Hashtable<String,Boolean>();
        
        String strData = getParamValue(params, "PRDCTS");
        if(strData == null || strData.length() <= 0) return ret;
        
        try
        {
            final String strDelim = ";";
            String[] skus = strData.split(strDelim);
            for(int i = 0; i < skus.length; ++i)
            {
                final String strDelim2 = "=";
                
                String[] sepBuffer = skus[i].split(strDelim2);
                if(sepBuffer == null || sepBuffer.length!=2) continue;

                if(sepBuffer[0] == null || sepBuffer[0].length() <= 0) continue;
                
                boolean b = false;
                try
                {
                    b = sepBuffer!=null && sepBuffer.length>1 && "1".equals(sepBuffer[1]);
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


    /**
     * Forwards activity results to OpenIAP while registered by start; exceptions are printed, not
     * rethrown.
     */
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener()
    {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            try
            {
                OpenIAP.getInstance().onActivityResult(requestCode, resultCode, data);
            }
            catch(Exception e)
            { e.printStackTrace(); }
        }
    };

    @Override
    public void finishTransaction(Object oTransaction)
    {
        
    }

    @Override
    public void requestProductsInfo()
    {
        Log.v("OpenIABPurchaseManager", "requestProductsInfo");
    }
}

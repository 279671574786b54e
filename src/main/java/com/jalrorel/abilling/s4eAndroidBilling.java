/*
 * Connects native code to the Java purchase managers. An int purchaser index selects an entry in
 * purchasers, and parallel arrays hold each entry's SKU-details support and start parameters.
 * Calls from native code go to the selected manager, and manager events come back through
 * handlePurchaseEvent and handleSkuDetails and are passed to native methods. Extra parameters are
 * converted between JSON arrays of [key, value] pairs and Hashtables. Parameters must be set
 * before s4eABillingStart, because that is where they are read.
 */
package com.jalrorel.abilling;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;

class s4eAndroidBilling implements IPurchaseEventListener {
    
    /**
     * Index 0 has no manager; the other arrays must keep this exact order, for example 1 is SMS
     * and 4 is Google Play. An out-of-range index throws in the methods that index purchasers
     * directly.
     */
    private IPurchaseManager purchasers[] = {
    	null,
    	new SmsPurchaseManager(),
    	new SamsungPurchaseManager(),
    	new AmazonPurchaseManager(),
    	new GooglePlayPurchaseManager(),
    	new NokiaPurchaseManager(),
		new OpeniabPurchaseManager(),
    	new BazaarPurchaseManager(),
    	new FortumoPurchaseManager(),
    	new SFRJeuxPurchaseManager()
    };
      
    private boolean skuDetailsAvailable[] = {
      	false, // null
      	false, // sms
      	false, // samsung
      	true,  // amazon
      	true,  // google play
      	false, // nokia
    	true,  // openiab
    	true,  // bazaar
    	true,  // fortumo
    	true  // sfr jeux
    };
    
    private String additionalParams[] = {
      	null, // null
      	null, // sms
      	null, // samsung
      	null, // amazon
      	null, // google play
      	null, // nokia
    	null, // openiab
    	null, // bazaar
    	null, // fortumo
    	null  // sfr jeux
    };
    
	/**
	 * Position of the key and of the value inside each two-element JSON pair.
	 */
	final int JSON_PARSING_IDX_KEY;
	final int JSON_PARSING_IDX_VALUE;
	s4eAndroidBilling()
	{
		JSON_PARSING_IDX_KEY = 0;
		JSON_PARSING_IDX_VALUE = 1;
	}

    public 
    void s4eABillingSetAdditionalParams(int purchaser, String addParms)
    {
    	try {
    		// An out-of-range index is caught and printed, so nothing is stored.
    		additionalParams[purchaser] = addParms;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}    	
    }
    
    public
    boolean s4eABillingStart(int purchaser, String publicKey)
    {
    	// Index 0 returns false without starting anything.
    	if ( purchasers[purchaser] == null ) {
    		return false;
    	}
    	String additionalParams = null;
    	try { 
    		// The parameters are read only here, so a change after start does not reach a running
    		// manager.
    		additionalParams = this.additionalParams[purchaser];
    	} catch (Exception e) { }
    	
    	boolean result = purchasers[purchaser].start(this, publicKey, additionalParams);
    	return result;
    }
    
    public
    void s4eABillingStop(int purchaser)
    {
    	if ( purchasers[purchaser] != null ) {
    		purchasers[purchaser].stop();
    	}
    }
    
    public
    boolean s4eABillingAddPayment(int purchaser, String productId, int qty, String additionalParams)
    {
    	if ( purchasers[purchaser] == null ) { 
    		return false;
    	}
    	// A null string gives a null table; for example [["a","1"],["b","2"]] gives {a=1, b=2}.
    	Hashtable<String, String> additionalParamsHashtable = jsonString_2_hashtable(additionalParams);
    	boolean result = purchasers[purchaser].addPurchase(productId, qty, additionalParamsHashtable);
    	return result;
    }
    
    public
    void s4eABillingFinishTransaction(int purchaser, Object token)
    {
    	if ( purchasers[purchaser] != null ) {
        	purchasers[purchaser].finishTransaction(token);
    	}
    }
    
    public
    boolean s4eABillingSkuDetailsAvailable(int purchaser)
    {
      	boolean supported = false;
    	try { 
      		// An out-of-range index is caught, so the result is false.
      		supported = skuDetailsAvailable[purchaser];
    	} catch (Exception e) { 
      	    e.printStackTrace();
        }    	
    	return supported;
    }

	public
	void handlePurchaseEvent(int purchaser, String productId, int quantity, int purchaseEventType, Object token, Hashtable<String, String> additionalParams)
	{
	    System.out.println("s4eAB hPE("+purchaser+", <productId>, "+quantity+", "+purchaseEventType+", "+token+", "+additionalParams+")");
	    // A null productId is sent as "", and a null table is sent as a null string.
	    s4eABillingHandlePurchaseEvent(purchaser, productId!=null ? productId : "", quantity, purchaseEventType, token, hashtable_2_jsonString(additionalParams));
	}
	
    public
    void handleSkuDetails(int purchaser, String all_skuDetails)
    {
        System.out.println("s4eAB hSD("+purchaser+", "+all_skuDetails+")");
        // A null details string is sent as "".
        s4eABillingHandleSkuDetails(purchaser, all_skuDetails!=null ? all_skuDetails : "");
    }
	
	public
	void s4eRequestSkuDetails(int purchaser)
	{
    	if ( purchasers[purchaser] != null ) 
    	{
    		purchasers[purchaser].requestProductsInfo();
    	}
	}
	
    public native void s4eABillingHandlePurchaseEvent(int purchaser, String productId, int quantity, int purchaseEventType, Object token, String addValues);
    public native void s4eABillingHandleSkuDetails(int purchaser, String all_skuDetails);
    
    
    private Hashtable<String, String> jsonString_2_hashtable(String additionalParamsJSONStr)
    {
    	Hashtable<String, String> additionalParamsHashtable = null;
    	if (additionalParamsJSONStr != null) {
    		additionalParamsHashtable = new Hashtable<String, String>();
    		
    		try {
    		
    		JSONArray additionalParamsJSONArray = new JSONArray(additionalParamsJSONStr);
			for(int i = 0; i < additionalParamsJSONArray.length(); i++)
			{
				JSONArray keyValue = additionalParamsJSONArray.getJSONArray(i);
				String key = keyValue.getString(JSON_PARSING_IDX_KEY);
				String value = keyValue.getString(JSON_PARSING_IDX_VALUE);
				
				// If a pair fails to parse, the exception ends the loop, and the pairs already
				// added are still returned.
				additionalParamsHashtable.put(key, value);
			}
			
    		} catch (JSONException e) {
    			System.out.println("jsonString_2_hashtable error: " + e);
    			e.printStackTrace();
    		}    		    		
    	}
    	
    	return additionalParamsHashtable;
    }
    
    private String hashtable_2_jsonString(Hashtable<String, String> additionalParamsHashtable) {
    	
    	String additionalParamsJSONStr = null;
    	if (additionalParamsHashtable != null) {
    		JSONArray additionalParamsJSONArray = new JSONArray();
    		
    		try {
   			
				// Hashtable enumeration order is not defined, so the pairs may come out in a
				// different order than they were added.
				for (Enumeration<String> enumeration = additionalParamsHashtable.keys(); enumeration.hasMoreElements();)
				{
					String key = enumeration.nextElement();
					String value = additionalParamsHashtable.get(key);
					JSONArray keyValue = new JSONArray();
					
					keyValue.put(JSON_PARSING_IDX_KEY, key);
					keyValue.put(JSON_PARSING_IDX_VALUE, value);
					
					additionalParamsJSONArray.put(keyValue); 
				}
			
    		} catch (JSONException e) {
    			System.out.println("hashtable_2_jsonString error: " + e);
    			e.printStackTrace();
    		}
    		
    		// An empty table gives "[]".
    		additionalParamsJSONStr = additionalParamsJSONArray.toString();
    	}
    	
    	return additionalParamsJSONStr;
    	
    }

}

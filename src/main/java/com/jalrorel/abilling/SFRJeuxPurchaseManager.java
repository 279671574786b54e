/*
 * Adapts an in-app billing SDK singleton to IPurchaseManager. start checks the billing key and
 * listener, reads consumable flags and a test flag from tagged segments of additionalParams, and
 * initializes the SDK with this object as its state listener. It then registers a lifecycle
 * listener that forwards pause, resume and destroy to the SDK. The enabled flag is set by start
 * and stop, and overwritten by onInited. addPurchase is refused while the flag is false. SDK
 * callbacks become handlePurchaseEvent and handleSkuDetails calls on the listener stored by start,
 * so start must run before any callback arrives.
 */
package com.jalrorel.abilling;

import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.sfrjeux.SFRJeuxIAP;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SFRJeuxPurchaseManager implements IPurchaseManager, SFRJeuxIAP.StateListener
{
    private static final boolean DEBUG = true;
    private final static String DEBUG_TAG = new String(new byte[]{83, 74, 95, 73, 95, 80, 117, 114, 99, 104, 97, 115,
            101, 114});
	
	// HC listener
	private IPurchaseEventListener purchaseEventListener = null;
	
	/**
	 * Set true by a successful start and false by stop or a failed start. Each onInited report
	 * also overwrites it, and both addPurchase and isStarted read it.
	 */
	private boolean enabled = false;
	
	// activity events listener
	private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener()
	{
		// This listener is registered only after init returns without throwing, and stop removes
		// it. The SDK therefore gets lifecycle calls only while this manager is started.
		public void onPause()
		{
			if(DEBUG) Log.v(DEBUG_TAG, DEBUG_TAG + " .onPause()");
			SFRJeuxIAP.getInstance().onPause();
		}

		public void onResume()
		{
			if(DEBUG) Log.v(DEBUG_TAG, DEBUG_TAG + " .onResume()");
			SFRJeuxIAP.getInstance().onResume();
		}
		
		public void onDestroy()
		{
			if(DEBUG) Log.v(DEBUG_TAG, DEBUG_TAG + " .onDestroy()");
			SFRJeuxIAP.getInstance().onDestroy();
		}

	};
	
	
	@Override
	public boolean start(IPurchaseEventListener listener, String billingKey, String additionalParams)
	{
		
		boolean r = false;

		if(DEBUG) Log.e(DEBUG_TAG, DEBUG_TAG + " start...");
		
		// The key is checked before the listener, so a call with both missing logs only the key
		// error and returns false.
		if(billingKey == null || billingKey.length() == 0)
		{
			if(DEBUG) Log.e(DEBUG_TAG, DEBUG_TAG + " Start failed. The billing key argument is EMPTY but required");
			return r;
		}
		
		if(listener == null)
		{
			if(DEBUG) Log.e(DEBUG_TAG, DEBUG_TAG + " Start failed. listener == null");
			return r;
		}

		// Missing params only produce a warning. parseConsumables then returns an empty table,
		// test mode stays off, and init still runs.
		if(additionalParams == null || additionalParams.length() == 0)
		{
			if(DEBUG) Log.e(DEBUG_TAG, DEBUG_TAG + " Possible error! need additionalParams!");
		}


		try
		{
			// The listener is stored before init, so any callback during or after init finds it
			// set. It stays set even if init throws.
			this.purchaseEventListener = listener;

			Hashtable<String, Boolean> consumableFlags = parseConsumables(additionalParams);
			
			// Test mode is on only when the TSTMD segment is exactly "1". For example,
			// TSTMD--BEGIN1TSTMD--END gives true, while TSTMD--BEGINtrueTSTMD--END or no segment
			// gives false.
			boolean test = "1".equals(getParamValue(additionalParams, "TSTMD"));

			SFRJeuxIAP.Options options = new SFRJeuxIAP.Options();
			options.key = billingKey;
			options.consumableFlags = consumableFlags;
			options.stateListener = this;
			options.test = test;

			SFRJeuxIAP.getInstance().init(HCApplication.getInstance(), options, true);

			SystemClock.sleep(10);

			// This line is reached only when init did not throw, so a failed start leaves no
			// lifecycle listener registered.
			HCApplication.addListener(activityEventListener);
			enabled = true;
		}
		catch(Exception e)
		{
			if(DEBUG) Log.e(DEBUG_TAG, DEBUG_TAG + " Start failed. Exception: " + e);
			e.printStackTrace();
			enabled = false;
		}
		
		r = enabled;
		
		return r;
	}

	@Override
	public void stop()
	{
		SFRJeuxIAP.getInstance().deinit();
		enabled = false;
		HCApplication.removeListener(activityEventListener);
	}

	@Override
	public boolean isStarted()
	{
		return enabled;
	}

	@Override
	public boolean addPurchase(String productId, int quantity, Hashtable<String, String> reserved)
	{
		boolean r = false;
		
		if(DEBUG) Log.v(DEBUG_TAG, DEBUG_TAG + " addPurchase(" + productId + ", " + quantity + ", " + reserved + ")");
		
		if(!enabled)
		{
			if(DEBUG) Log.e(DEBUG_TAG, DEBUG_TAG + " addPurchase() ERROR - NOT enabled!");
			return r;
		}
		
		if(productId == null || productId.length() <= 0)
			return r;
		
		SFRJeuxIAP.PurchaseResponseCode code;
		
		try
		{
			// Quantity and reserved are only logged, and the SDK is asked for the one product
			// alone. A true result reflects only the returned response code; the purchase itself
			// reaches the listener through onPurchase or onError.
			code = SFRJeuxIAP.getInstance().purchase(productId, null);
			
			if(code.isSuccess())
				r = true;
			else
				if(DEBUG) Log.e(DEBUG_TAG, DEBUG_TAG + " addPurchase error: " + code);
		}
		catch (Exception e)
		{
			if(DEBUG) Log.e(DEBUG_TAG, DEBUG_TAG + " ... .addPurchase(" + productId + ") error");
			e.printStackTrace();
		}

		return r;
	}

	@Override
	public void finishTransaction(Object transactionId)
	{
	}

	//-- StateListener -- BEGIN ----------------------------------------------
	
	@Override
	public void onInited(boolean inited)
	{
		if(DEBUG) Log.v(DEBUG_TAG, DEBUG_TAG + " .onInited(" + inited + ")");
		// An asynchronous init result overrides the result of start. After onInited(false),
		// addPurchase is refused even though start returned true.
		enabled = inited;
	}

	@Override
	public void onPurchase(String sku)
	{
		if(DEBUG) Log.v(DEBUG_TAG, DEBUG_TAG + " .onPurchase(" + sku + ")");
		
		// callback to HC
		purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SFR, sku, 1, Const.ABILLING_PURCHASE_STATE_PURCHASED, null, null);
	}

	@Override
	public void onRefund(String sku)
	{
		if(DEBUG) Log.v(DEBUG_TAG, DEBUG_TAG + " .onRefund(" + sku + ")");
		
		// callback to HC
		purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SFR, sku, 1, Const.ABILLING_PURCHASE_STATE_REFUNDED, null, null);
	}

	@Override
	public void onError(String sku, com.jalrorel.sdk.sfrjeux.SFRJeuxIAP.Error error)
	{
		if(DEBUG) Log.v(DEBUG_TAG, DEBUG_TAG + " .onError(" + sku + ", " + error + ")");
		// callback to HC
		purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SFR, sku, 1, Const.ABILLING_PURCHASE_STATE_FAILED, null, null);
	}

	@Override
	public void onGotSkuDetails(SFRJeuxIAP.ProductInfo[] details)
	{
		if(DEBUG) Log.v(DEBUG_TAG, DEBUG_TAG + " .onGotSkuDetails(" + details + ")");

		// Each non-null product adds four fields, with null fields written as empty. For example,
		// sku s1, price 0.99, no name and description d give
		// s1__FDLM2014__0.99__FDLM2014____FDLM2014__d__RECDLM2014__. A null or empty array yields
		// "".
		String skuDetailsString = "";

		if(details != null)
		{
			for(int i = 0; i < details.length; i++)
			{
				SFRJeuxIAP.ProductInfo pi = details[i];
				if(pi != null)
				{

					skuDetailsString += (pi.sku == null ? "" : pi.sku) + "__FDLM2014__";
					skuDetailsString += (pi.price == null ? "" : pi.price) + "__FDLM2014__";
					skuDetailsString += (pi.name == null ? "" : pi.name) + "__FDLM2014__";
					skuDetailsString += (pi.description == null ? "" : pi.description) + "__RECDLM2014__";
				}
			}
		}

		if(DEBUG) Log.v(DEBUG_TAG, DEBUG_TAG + " .onGotSkuDetails, skuDetailsString='" + skuDetailsString + "'");

		// callback to HC
		purchaseEventListener.handleSkuDetails(Const.ABILLING_TYPE_SFR, skuDetailsString);
	}

	//-- StateListener -- END ------------------------------------------------

	
	// PARAMS: HC

	private final String getParamValue(String params, String key)
	{
		String r = null;
		
		if(params == null || params.length() <= 0 || key == null || key.length() <= 0)
			return r;
		
		try
		{
			// The key goes into the pattern unquoted, and the greedy group runs from the first
			// BEGIN marker to the last END marker. Because '.' does not match line breaks here, a
			// value spanning lines is not found and null is returned.
			Matcher m = Pattern.compile(key + "--BEGIN" + "(.*)" + key + "--END").matcher(params);
			if(m.find())
			{
				r = m.group(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return r;
	}
	

	private final Hashtable<String, Boolean> parseConsumables(String params)
	{
		if(DEBUG) Log.v(DEBUG_TAG, DEBUG_TAG + " .parseConsumables(" + params + ")");

		Hashtable<String, Boolean> consumableFlags = new Hashtable<String, Boolean>();
		
		// get products info
		String s = getParamValue(params, "PRDCTS");
		if(DEBUG) Log.v(DEBUG_TAG, DEBUG_TAG + " .parseConsumables() params=" + s);
		if(s == null || s.length() <= 0)
			return consumableFlags;
		
		try
		{
			// For PRDCTS a=1;b=0;c;e=;=1, the result is a=true and b=false. The entries c and e=
			// split into one element each and are skipped, and =1 is skipped for its empty key.
			String[] fda = s.split(";");
			for(String fd : fda)
			{
				String[] i = fd.split("=");
				if(i != null && i.length == 2 && i[0] != null && i[0].length() > 0)
				{
					String key = i[0];
					boolean consumable = false;
					try
					{
						consumable = "1".equals(i[1]);
					} catch (Exception e) { }
					// If a product id repeats, the later entry replaces the earlier flag.
					consumableFlags.put(key, consumable);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return consumableFlags;
	}

	
	
	@Override
    public void requestProductsInfo() {
        Log.v("SFRJeuxPurchaseManager", "requestProductsInfo");
    }
}

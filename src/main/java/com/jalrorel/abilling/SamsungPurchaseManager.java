/*
 * Adapts a Samsung in-app billing SDK singleton to IPurchaseManager. start requires a billing key
 * and initializes the SDK with this object as its state listener; serviceEnabled then records
 * whether init threw. addPurchase works only while that flag is set. The SDK's purchase, refund
 * and error callbacks are forwarded to the stored listener with a null SKU replaced by an empty
 * string.
 */
package com.jalrorel.abilling;

import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.samsung.SamsungIAP;

import java.util.Hashtable;

public class SamsungPurchaseManager implements IPurchaseManager, SamsungIAP.StateListener
{
	private static final String PRP_GROUPID = "SAMSAPPSID";
	private static final String PRP_PRODUCTS = "SAPRDCTS";
	
	private static final int MODE_PRODUCTION = 0;
	private static final int MODE_DEBUG_SUCCESS = 1;
	private static final int MODE_DEBUG_FAILURE = -1;
	
	/**
	 * With DEBUG false, start initializes in MODE_PRODUCTION (0); setting it true selects
	 * MODE_DEBUG_SUCCESS (1).
	 */
	private static final boolean DEBUG = false;

	
	// HC listener
	private IPurchaseEventListener purchaseEventListener = null;
	
	private boolean serviceEnabled = false;
	
	
	@Override
	public boolean addPurchase(String productId, int quantity, Hashtable<String, String> reserved)
	{
		boolean r = false;
		
		// A stopped service and an empty product id are caught by the same check and log the same
		// not-started message.
		if(!serviceEnabled || productId == null || productId.length() == 0)
		{
			Log.e(getClass().getName(), "Call addPurchase while Samsung plasma is not started");
			return r;
		}
		
		SamsungIAP.PurchaseResponseCode code;
		
		try
		{
			// Quantity and reserved are not used. Success here reflects only the response code,
			// and the outcome arrives later through onPurchase or onError.
			code = SamsungIAP.getInstance().purchase(productId);
			
			if(code.isSuccess())
				r = true;
			else
				Log.v("SamsungPurchaseManager", "SamsungPurchaseManager error: " + code);
		}
		catch (Exception e)
		{
			Log.v("SamsungPurchaseManager", "SamsungPurchaseManager (" + productId + ") error!");
			e.printStackTrace();
		}

		return r;
	}

	@Override
	public void finishTransaction(Object transactionId)
	{
	}

	@Override
	public boolean start(IPurchaseEventListener listener, String billingKey, String additionalParams)
	{
		boolean r = false;
		
		if(billingKey == null || billingKey.length() == 0)
		{
			Log.e("SamsungPurchaseManager", "Start failed. The billing key argument is null but Samsung requires it");
			serviceEnabled = false;
			return r;
		}

		// The listener is stored before init so that callbacks during init can reach it.
		this.purchaseEventListener = listener;
		
		try
		{
			SamsungIAP.getInstance().init(billingKey, HCApplication.getInstance(), this, DEBUG? MODE_DEBUG_SUCCESS : MODE_PRODUCTION);
			
			SystemClock.sleep(10);
			
			serviceEnabled = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			serviceEnabled = false;
		}
		
		r = serviceEnabled;
		
		return r;
	}

	@Override
	public boolean isStarted()
	{
		return serviceEnabled;
	}

	@Override
	public void stop()
	{
		SamsungIAP.getInstance().deinit();
		serviceEnabled = false;
	}

	@Override
	public void requestProductsInfo()
	{
		Log.v("SamsungPurchaseManager", "requestProductsInfo");
	}

	
	//-- Listener -- BEGIN ---------------------------------------------------
	
	public void onInited(boolean inited)
	{
		// Only a failure report changes state. onInited(true) leaves serviceEnabled as start set
		// it.
		if(!inited)
			serviceEnabled = false;
	}

	public void onPurchase(String sku)
	{

		// The same substitution in all three callbacks gives the listener a non-null id, and each
		// event reports a quantity of 1.
		if(sku == null)
			sku = "";

		purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SAMSUNG, sku, 1, Const.ABILLING_PURCHASE_STATE_PURCHASED, null, null);
	}

	public void onRefund(String sku)
	{

		if(sku == null)
			sku = "";

		purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SAMSUNG, sku, 1, Const.ABILLING_PURCHASE_STATE_REFUNDED, null, null);
	}

	public void onError(String sku, com.jalrorel.sdk.samsung.SamsungIAP.Error error)
	{
		if(sku == null)
			sku = "";

		purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SAMSUNG, sku, 1, Const.ABILLING_PURCHASE_STATE_FAILED, null, null);
	}

	//-- Listener -- END -----------------------------------------------------
	
}

// Stand-in for the Nokia Store's in-app payment service, with its buy screen. It is not rebuilt: it answers
// unpaid (a buy is cancelled, nothing is owned) unless a test's own call sets a product as paid. A paid buy
// makes a purchase that it keeps as owned until consumed.
package com.nokia.payment.iap.aidl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NokiaIAPService extends INokiaIAPService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Set<String> paid = new HashSet<String>();
	// purchase token -> {product id, purchase data}
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private int orders = 0;

	public NokiaIAPService(Context context) {
		this.context = context;
	}

	/** The player pays when the buy screen for this product is shown. */
	public synchronized void setPaid(String productId) {
		paid.add(productId);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type) {
		for(String[] purchase : owned.values()) {
			if(purchase[0].equals(productId)) {
				return response(RESULT_ITEM_ALREADY_OWNED);
			}
		}
		// what the buy screen answers
		Intent screen = new Intent("com.nokia.payment.iapenabler.PURCHASE");
		screen.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		if(paid.contains(productId)) {
			try {
				String token = packageName + "." + productId + "." + (++orders);
				String data = new JSONObject().put("productId", productId)
						.put("purchaseState", 0).put("purchaseToken", token).toString();
				owned.put(token, new String[] {productId, data});
				screen.putExtra("RESPONSE_CODE", RESULT_OK);
				screen.putExtra("INAPP_PURCHASE_DATA", data);
			} catch(JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, Bundle productIds) {
		List<String> asked = productIds.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> data = new ArrayList<String>();
		for(String[] purchase : owned.values()) {
			if(asked.contains(purchase[0])) {
				data.add(purchase[1]);
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}

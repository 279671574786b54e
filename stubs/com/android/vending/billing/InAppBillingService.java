// Stand-in for the store's in-app billing service (Google Play's, and Bazaar's, which serves the same interface),
// with its buy screen. It is not rebuilt: it answers unpaid (a buy is cancelled, nothing is owned, no product
// details) unless a test's own call sets a product as paid or gives its details. A paid buy makes a purchase that
// it signs with its key pair (the one whose public half the developer console shows) and keeps until consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final KeyPair keys;
	private final Set<String> paid = new HashSet<String>();
	private final Map<String, JSONObject> details = new LinkedHashMap<String, JSONObject>();
	// purchase token -> {sku, purchase data, signature}
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private int orders = 0;

	public InAppBillingService(Context context) throws Exception {
		this.context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
	}

	/** The base64 public key the developer console shows for the app. */
	public String getPublicKey() {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** The player pays when the buy screen for this product is shown. */
	public synchronized void setPaid(String sku) {
		paid.add(sku);
	}

	public synchronized void setDetails(String sku, String price, String title, String description, long priceAmountMicros, String currency) throws JSONException {
		details.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).put("title", title)
				.put("description", description).put("price_amount_micros", priceAmountMicros).put("price_currency_code", currency));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> list = new ArrayList<String>();
		for(String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if(details.containsKey(sku)) {
				list.add(details.get(sku).toString());
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", list);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		for(String[] purchase : owned.values()) {
			if(purchase[0].equals(sku)) {
				return response(RESULT_ITEM_ALREADY_OWNED);
			}
		}
		// what the buy screen answers
		Intent screen = new Intent("com.android.vending.billing.PURCHASE");
		screen.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		if(paid.contains(sku)) {
			try {
				String token = packageName + "." + sku + "." + (++orders);
				String data = new JSONObject().put("orderId", "order." + orders).put("packageName", packageName).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(keys.getPrivate());
				signer.update(data.getBytes("UTF-8"));
				String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
				owned.put(token, new String[] {sku, data, signature});
				screen.putExtra("RESPONSE_CODE", RESULT_OK);
				screen.putExtra("INAPP_PURCHASE_DATA", data);
				screen.putExtra("INAPP_DATA_SIGNATURE", signature);
			} catch(Exception e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for(String[] purchase : owned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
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

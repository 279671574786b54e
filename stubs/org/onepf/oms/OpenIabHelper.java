// Stand-in for the OpenIAB library's OpenIabHelper (org.onepf.oms), which no registry serves. No store is
// reached: a purchase comes back cancelled, nothing is owned and no product has details, unless a test's
// own setPaid / setSkuDetails says otherwise. Its answers arrive on the main thread, as the library's do.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OpenIabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	// the store's side: what a test has paid for or described, and what the user owns
	private static final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());
	private static final Map<String, SkuDetails> details = new Hashtable<String, SkuDetails>();
	private static final Map<String, Purchase> owned = new Hashtable<String, Purchase>();

	/** A test's own call: the next purchase of this product is paid. */
	public static void setPaid(String sku) {
		paid.add(sku);
	}

	/** A test's own call: the store describes this product. */
	public static void setSkuDetails(SkuDetails skuDetails) {
		details.put(skuDetails.getSku(), skuDetails);
	}

	public static boolean isOwned(String sku) {
		return owned.containsKey(sku);
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, String> storeKeys;
	private boolean disposed;

	// the purchase flow waiting for the store's activity to answer
	private int requestCode;
	private String sku;
	private String payload;
	private OnIabPurchaseFinishedListener purchaseListener;

	public OpenIabHelper(Context context, Map<String, String> storeKeys) {
		this.storeKeys = storeKeys;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		boolean keyed = false;
		for(String key : storeKeys.values()) {
			keyed |= key != null && key.length() > 0;
		}
		IabResult result = keyed ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
				: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No key for the store");
		post(() -> listener.onIabSetupFinished(result));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		post(() -> {
			Map<String, SkuDetails> described = new Hashtable<String, SkuDetails>();
			for(String sku : moreSkus) {
				if(querySkuDetails && details.containsKey(sku)) {
					described.put(sku, details.get(sku));
				}
			}
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
					new Inventory(new ArrayList<Purchase>(owned.values()), described));
		});
	}

	/** Opens the store's purchase activity; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if(owned.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned"), null);
			return;
		}
		this.requestCode = requestCode;
		this.sku = sku;
		this.payload = extraData;
		this.purchaseListener = listener;
		act.startActivityForResult(new Intent("org.onepf.oms.PURCHASE").putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if(resultCode == Activity.RESULT_OK && paid.remove(sku)) {
			Purchase purchase = new Purchase(sku, payload);
			owned.put(sku, purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled"), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		post(() -> listener.onConsumeFinished(purchase, owned.remove(purchase.getSku()) != null
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned")));
	}

	public void dispose() {
		disposed = true;
		purchaseListener = null;
	}

	// a disposed helper answers no more
	private void post(Runnable answer) {
		handler.post(() -> {
			if(!disposed) {
				answer.run();
			}
		});
	}
}

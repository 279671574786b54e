package com.jalrorel.testing;

import com.android.vending.billing.InAppBillingService;
import com.jalrorel.abilling.IPurchaseEventListener;

import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The billing front's part: records each purchase event ("store sku state {info}", with what the store's service owns then, if given) and details ("store details ..."). */
public class RecordingPurchaseListener implements IPurchaseEventListener {

	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final InAppBillingService store;

	public RecordingPurchaseListener(InAppBillingService store) {
		this.store = store;
	}

	@Override
	public void handlePurchaseEvent(int nStoreID, String sProductID, int nTransactionState, int nPurchaseState, Object oTransaction, Hashtable<String, String> additionalInfo) {
		// The transaction state and object are not recorded. The owned list is added only when a
		// store was given.
		events.add(nStoreID + " " + sProductID + " " + nPurchaseState + (additionalInfo == null ? "" : " " + additionalInfo)
				+ (store == null ? "" : " " + owned(store)));
	}

	/** What the store's service owns, as "owned [sku, ...]". */
	public static String owned(InAppBillingService store) {
		// Only "inapp" items are listed; a bundle without the list shows as "owned null".
		return "owned " + store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	@Override
	public void handleSkuDetails(int nStoreID, String results) {
		events.add(nStoreID + " details " + results);
	}

	/** The next event, waiting a few seconds at most (the stores answer on their own threads). */
	public String next() throws InterruptedException {
		// Gives null when nothing arrives within 5 seconds, so a missing event fails a comparison
		// instead of hanging the test.
		return events.poll(5, TimeUnit.SECONDS);
	}
}

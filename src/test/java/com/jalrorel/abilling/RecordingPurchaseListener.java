package com.jalrorel.abilling;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/** The game's side of the billing: records each purchase event as "store product state", its params, and product details. */
public class RecordingPurchaseListener implements IPurchaseEventListener {

	/**
	 * Vectors, because stores may call back on threads of their own while the test reads the
	 * lists.
	 */
	public final List<String> events = new Vector<String>();
	public final List<Hashtable<String, String>> params = new Vector<Hashtable<String, String>>();
	public final List<String> skuDetails = new Vector<String>();

	public void handlePurchaseEvent(int nStoreID, String sProductID, int nTransactionState, int nPurchaseState, Object oTransaction, Hashtable<String, String> additionalInfo) {
		// nTransactionState is not kept. An event is just store, product and purchase state.
		events.add(nStoreID + " " + sProductID + " " + nPurchaseState);
		params.add(additionalInfo);
	}

	public void handleSkuDetails(int nStoreID, String results) {
		skuDetails.add(nStoreID + " " + results);
	}

	/** Runs the main thread until n events have come (at most 5 s), for stores that answer on threads of their own. */
	public List<String> await(int n) throws InterruptedException {
		// Returns on time-out too, so the caller's assert shows what did arrive.
		long end = System.currentTimeMillis() + 5000;
		while(events.size() < n && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return events;
	}
}

package com.jalrorel.abilling;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/** The billing listener a purchase manager reports to: records each purchase event and product details. */
public class RecordingPurchaseListener implements IPurchaseEventListener {

	public final List<String> events = new Vector<String>();
	public final List<Hashtable<String, String>> params = new Vector<Hashtable<String, String>>();
	public final List<String> skuDetails = new Vector<String>();

	public void handlePurchaseEvent(int nStoreID, String sProductID, int nTransactionState, int nPurchaseState, Object oTransaction, Hashtable<String, String> additionalInfo) {
		events.add(nStoreID + " " + sProductID + " " + nTransactionState + " " + nPurchaseState + " " + oTransaction);
		params.add(additionalInfo);
	}

	public void handleSkuDetails(int nStoreID, String results) {
		skuDetails.add(nStoreID + " " + results);
	}
}

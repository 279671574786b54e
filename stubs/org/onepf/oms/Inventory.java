// Stand-in for the OpenIAB library's Inventory (org.onepf.oms): the purchases owned and the products described.
package org.onepf.oms;

import java.util.List;
import java.util.Map;

public class Inventory {

	private final List<Purchase> purchases;
	private final Map<String, SkuDetails> skuDetails;

	public Inventory(List<Purchase> purchases, Map<String, SkuDetails> skuDetails) {
		this.purchases = purchases;
		this.skuDetails = skuDetails;
	}

	public List<Purchase> getAllPurchases() {
		return purchases;
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}

// Stand-in for the OpenIAB library's Purchase (org.onepf.oms): a product bought, with the payload the buyer gave.
package org.onepf.oms;

public class Purchase {

	private final String sku;
	private final String developerPayload;

	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}

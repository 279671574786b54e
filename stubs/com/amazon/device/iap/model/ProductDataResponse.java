// Stand-in for Amazon's In-App Purchasing API 2.0 ProductDataResponse: the details of the products asked for, by SKU.
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse extends Response<ProductDataResponse.RequestStatus> {

	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final Map<String, Product> productData;

	public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData) {
		super(requestId, requestStatus);
		this.productData = productData;
	}

	public Map<String, Product> getProductData() {
		return productData;
	}
}

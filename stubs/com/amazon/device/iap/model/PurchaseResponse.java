// Stand-in for Amazon's In-App Purchasing API 2.0 PurchaseResponse: a purchase's outcome and its receipt (if paid).
package com.amazon.device.iap.model;

public final class PurchaseResponse extends Response<PurchaseResponse.RequestStatus> {

	public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

	private final UserData userData;
	private final Receipt receipt;

	public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
		super(requestId, requestStatus);
		this.userData = userData;
		this.receipt = receipt;
	}

	public UserData getUserData() {
		return userData;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}

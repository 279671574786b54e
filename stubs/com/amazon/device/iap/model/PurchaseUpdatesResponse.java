// Stand-in for Amazon's In-App Purchasing API 2.0 PurchaseUpdatesResponse: the user's receipts.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse extends Response<PurchaseUpdatesResponse.RequestStatus> {

	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final UserData userData;
	private final List<Receipt> receipts;

	public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, List<Receipt> receipts) {
		super(requestId, requestStatus);
		this.userData = userData;
		this.receipts = receipts;
	}

	public UserData getUserData() {
		return userData;
	}

	public List<Receipt> getReceipts() {
		return receipts;
	}

	// every answer holds all the receipts
	public boolean hasMore() {
		return false;
	}
}

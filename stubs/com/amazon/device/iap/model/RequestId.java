// Stand-in for Amazon's In-App Purchasing API 2.0 RequestId: the id of one request to the store.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

	private final String id = UUID.randomUUID().toString();

	@Override
	public String toString() {
		return id;
	}
}

// Stand-in part for Amazon's In-App Purchasing API 2.0 responses: what each of them carries.
package com.amazon.device.iap.model;

abstract class Response<S extends Enum<S>> {

	private final RequestId requestId;
	private final S requestStatus;

	Response(RequestId requestId, S requestStatus) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public S getRequestStatus() {
		return requestStatus;
	}
}

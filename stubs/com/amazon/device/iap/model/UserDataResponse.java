// Stand-in for Amazon's In-App Purchasing API 2.0 UserDataResponse.
package com.amazon.device.iap.model;

/**
 * Carries the given request id, status and user data unchanged.
 */
public final class UserDataResponse extends Response<UserDataResponse.RequestStatus> {

	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final UserData userData;

	public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
		super(requestId, requestStatus);
		this.userData = userData;
	}

	public UserData getUserData() {
		return userData;
	}
}

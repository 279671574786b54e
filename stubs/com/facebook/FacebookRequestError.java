// Stand-in for the Facebook SDK 4.x's FacebookRequestError: why a graph request failed.
package com.facebook;

public final class FacebookRequestError {

	private final int errorCode;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}

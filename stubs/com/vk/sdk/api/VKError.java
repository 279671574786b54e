// Stand-in for the VK Android SDK's VKError: why a sign-in or a request failed.
package com.vk.sdk.api;

public class VKError {

	public static final int VK_CANCELED = -102;
	public static final int VK_JSON_FAILED = -104;
	public static final int VK_REQUEST_HTTP_FAILED = -105;

	public int errorCode;
	public String errorMessage;
	public String errorReason;

	public VKError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}

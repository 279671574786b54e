// Stand-in for the VK Android SDK's VKSdk (its early API, before 1.6): VK's sign-in is not rebuilt.
// Nobody signs in (the listener hears access denied) unless a test's own call sets nextLogin.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public class VKSdk {

	/** The user that the next authorize signs in, as VK's sign-in screen would: only a test's own call sets it. */
	public static VKAccessToken nextLogin;

	private static VKSdkListener listener;
	private static VKAccessToken accessToken;

	public static void initialize(VKSdkListener sdkListener, String appId) {
		listener = sdkListener;
	}

	public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
		VKAccessToken token = nextLogin;
		nextLogin = null;
		setAccessToken(token, false);
	}

	public static void setAccessToken(VKAccessToken token, boolean renew) {
		accessToken = token;
		if(token == null) {
			listener.onAccessDenied(new VKError(VKError.VK_CANCELED, "nobody signed in"));
		} else if(renew) {
			listener.onRenewAccessToken(token);
		} else {
			listener.onReceiveNewToken(token);
		}
	}

	public static void logout() {
		accessToken = null;
	}

	public static boolean isLoggedIn() {
		return accessToken != null;
	}
}

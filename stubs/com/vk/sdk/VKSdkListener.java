// Stand-in for the VK Android SDK's VKSdkListener (its early API): what the SDK tells the app about sign-in.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKSdkListener {

	void onAccessDenied(VKError authorizationError);

	void onReceiveNewToken(VKAccessToken newToken);

	void onAcceptUserToken(VKAccessToken token);

	void onCaptchaError(VKError captchaError);

	void onTokenExpired(VKAccessToken expiredToken);

	void onRenewAccessToken(VKAccessToken token);
}

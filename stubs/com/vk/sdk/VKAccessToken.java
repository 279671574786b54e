// Stand-in for the VK Android SDK's VKAccessToken: a token as VK's sign-in answers it,
// URL parameters (access_token=...&user_id=...), which is also its serialized form.
package com.vk.sdk;

public class VKAccessToken {

	private final String urlString;

	private VKAccessToken(String urlString) {
		this.urlString = urlString;
	}

	/** The token in the parameters, or null when they hold no access_token. */
	public static VKAccessToken tokenFromUrlString(String urlString) {
		return urlString != null && ("&" + urlString).contains("&access_token=") ? new VKAccessToken(urlString) : null;
	}

	public String serialize() {
		return urlString;
	}
}

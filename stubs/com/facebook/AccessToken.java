// Stand-in for the Facebook SDK 4.x's AccessToken: the signed-in user's token; none until a login gives one.
package com.facebook;

public final class AccessToken {

	private static AccessToken current;

	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}
}

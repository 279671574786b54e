// Stand-in for Fyber's ad SDK entry point (com.fyber.Fyber): the ad network is not reached, so
// starting it only takes the settings; the stand-in requesters answer for the network.
package com.fyber;

import android.app.Activity;

public class Fyber {

	private Fyber() {
	}

	public static Fyber with(String appId, Activity activity) {
		return new Fyber();
	}

	public Fyber withSecurityToken(String securityToken) {
		return this;
	}

	public void start() {
	}
}

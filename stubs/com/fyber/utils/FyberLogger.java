// Stand-in for Fyber's logger switch (com.fyber.utils.FyberLogger): the stand-in requesters log when it is on.
package com.fyber.utils;

public class FyberLogger {

	private static boolean enabled = false;

	public static void enableLogging(boolean enable) {
		enabled = enable;
	}

	public static boolean isLogging() {
		return enabled;
	}
}

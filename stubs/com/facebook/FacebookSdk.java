// Stand-in for the Facebook SDK 4.x's FacebookSdk: keeps the settings it is given.
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

/**
 * Keeps the SDK settings it is given; unlike the SDK, a logging behavior counts here without debug
 * mode enabled.
 */
public final class FacebookSdk {

	private static Context applicationContext;
	private static String applicationId;
	private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}

	public static synchronized void setApplicationId(String id) {
		applicationId = id;
	}

	public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
		loggingBehaviors.add(behavior);
	}

	public static synchronized boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
		return loggingBehaviors.contains(behavior);
	}
}

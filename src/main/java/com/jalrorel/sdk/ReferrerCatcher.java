/*
 * Receives broadcasts and, only for the install-referrer action, passes the same context and
 * intent to a new AnalyticsReceiver. It logs entry, each passed check and exit under the
 * GoogleAnalytics tag.
 */
package com.jalrorel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.apps.analytics.AnalyticsReceiver;

public class ReferrerCatcher extends BroadcastReceiver {
	
	private static String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("GoogleAnalytics", "ReferrerCatcher.onReceive() -->");
		if (intent != null) {
			Log.v("GoogleAnalytics", "ReferrerCatcher.onReceive(): 1");

			final String action = intent.getAction();
			// The constant is the receiver of equals, so a null action yields false instead of a
			// NullPointerException.
			if ( ACTION_INSTALL_REFERRER.equals(action)) {
				Log.v("GoogleAnalytics", "ReferrerCatcher.onReceive(): 2");

				AnalyticsReceiver ar = new AnalyticsReceiver();
				ar.onReceive(context, intent);
			}
		}
		Log.v("GoogleAnalytics", "ReferrerCatcher.onReceive() <--");
	}

}

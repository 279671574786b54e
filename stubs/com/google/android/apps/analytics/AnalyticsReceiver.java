// Stand-in for Google Analytics for Android v1's install-referrer receiver: it keeps the referrer it is given.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {

	public static String referrer;

	@Override
	public void onReceive(Context context, Intent intent) {
		String value = intent.getStringExtra("referrer");
		if (value != null) {
			referrer = value;
		}
	}
}

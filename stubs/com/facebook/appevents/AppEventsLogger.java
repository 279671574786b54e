// Stand-in for the Facebook SDK 4.x's AppEventsLogger: events are kept in memory, nothing is sent.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.Vector;

public class AppEventsLogger {

	private static final String TAG = AppEventsLogger.class.getSimpleName();

	/** Every event logged: its parameters with "_appId", "_eventName" and, for a purchase, "_valueToSum". */
	public static final List<Bundle> events = new Vector<Bundle>();

	private final String applicationId;

	private AppEventsLogger(String applicationId) {
		this.applicationId = applicationId;
	}

	public static AppEventsLogger newLogger(Context context, String applicationId) {
		return new AppEventsLogger(applicationId);
	}

	public void activateApp(Context context, String applicationId) {
		logEvent("fb_mobile_activate_app");
	}

	/** Nothing is sent: the events stay in memory. */
	public void flush() {
	}

	public void logEvent(String eventName) {
		logEvent(eventName, new Bundle());
	}

	public void logEvent(String eventName, Bundle parameters) {
		Bundle event = new Bundle(parameters);
		event.putString("_appId", applicationId);
		event.putString("_eventName", eventName);
		events.add(event);
		if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS)) {
			Log.d(TAG, "event: " + event);
		}
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
		if (currency == null) {
			Log.e(TAG, "logPurchase: no currency");
			return;
		}
		Bundle event = new Bundle(parameters);
		event.putDouble("_valueToSum", purchaseAmount.doubleValue());
		event.putString("fb_currency", currency.getCurrencyCode());
		logEvent("fb_mobile_purchase", event);
	}
}

// Stand-in for AppsFlyer's tracking SDK (com.appsflyer.AppsFlyerLib): nothing is sent; each launch
// and event it is given is kept in memory, in the order given (events).
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class AppsFlyerLib {

	private static final AppsFlyerLib instance = new AppsFlyerLib();

	/** What was tracked: "launch DEVKEY" or "EVENTNAME {key=value, ...}" (keys in order). */
	public final List<String> events = new Vector<String>();

	private String devKey = null;
	private boolean debugLog = false;

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void startTracking(Context context, String key) {
		devKey = key;
	}

	public void trackAppLaunch(Context context, String key) {
		track("launch " + key);
	}

	public void setDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		track(eventName + " " + new TreeMap<String, Object>(eventValues));
	}

	private void track(String event) {
		if(devKey == null) {
			Log.w("AppsFlyer", "tracking not started: " + event + " is not kept");
			return;
		}
		if(debugLog) {
			Log.d("AppsFlyer", event);
		}
		events.add(event);
	}
}

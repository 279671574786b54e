// Stand-in for Google Analytics for Android v1's tracker: nothing is sent.
// It keeps its session's hits in memory; dispatch() hands them on to nobody.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.List;
import java.util.Vector;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	/** The hits not dispatched yet. */
	public final List<String> hits = new Vector<String>();

	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		hits.clear();
	}

	public void stopSession() {
		accountId = null;
	}

	public void trackEvent(String category, String action, String label, int value) {
		track("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void trackPageView(String url) {
		track("page " + url);
	}

	private void track(String hit) {
		if (accountId != null) {
			hits.add(accountId + " " + hit);
		}
	}

	/** Answers whether there were hits to send. */
	public boolean dispatch() {
		boolean any = !hits.isEmpty();
		hits.clear();
		return any;
	}
}

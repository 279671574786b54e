/*
 * Wraps a GoogleAnalyticsTracker that s4eGAnalyticsStart must create first: the track methods use
 * it without a null check, while stop and dispatch do nothing or return false without it.
 * Synchronous dispatch always returns false.
 */
package com.jalrorel;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.jalrorel.hcsdk.Game;

 class s4eGAnalytics
{
	/**
	 * Set only by s4eGAnalyticsStart.
	 */
	GoogleAnalyticsTracker tracker;
	public void s4eGAnalyticsStart(String accountId, int period)
	{
        System.out.println("---> In java");
		tracker = GoogleAnalyticsTracker.getInstance();
        System.out.println("---> after getInstance");
		tracker.startNewSession(accountId, period, Game.getActivity());
        System.out.println("---> finish");
	}

	public void s4eGAnalyticsStop()
	{
		if (tracker != null)
			tracker.stopSession();
	}

	public boolean s4eGAnalyticsDispatch()
	{
		if (tracker != null)
			return tracker.dispatch();
		else 
			return false;
	}
	
	public boolean s4eGAnalyticsDispatchSynchronous(int timeoutMillis)
	{
			return false;
	}
	
	public boolean s4eGAnalyticsTrackEvent(String category, String action, String label, int value)
	{
		tracker.trackEvent(category, action, label, value);
		return true;
	}
	
	public boolean s4eGAnalyticsTrackPageView(String url)
	{
		tracker.trackPageView(url);
		return true;
	}
}

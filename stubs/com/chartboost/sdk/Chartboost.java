// Stand-in for Chartboost's ad SDK (com.chartboost.sdk.Chartboost): the ad network is not reached.
// A location has no ad (NO_AD_FOUND) unless a test's own call makes one available (setAdAvailable);
// a shown ad stays on screen until the back key closes it.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Chartboost {

	private static final String INTERSTITIAL = "interstitial";
	private static final String REWARDED_VIDEO = "rewarded video";
	private static final String MORE_APPS = "more apps";

	// the locations that have an ad, with the reward of their rewarded video
	private static final Map<String, Integer> rewards = new HashMap<String, Integer>();
	private static final Set<String> cached = new HashSet<String>();
	private static ChartboostDelegate delegate = new ChartboostDelegate() {};
	private static CBLogging.Level loggingLevel = CBLogging.Level.NONE;
	private static String shownType = null;
	private static String shownLocation = null;

	/** A test's own call: the network has ads for the location, its rewarded video giving the reward. */
	public static void setAdAvailable(String location, int reward) {
		rewards.put(location, reward);
	}

	/** A test's own call: the player watches the rewarded video on screen to its end. */
	public static void completeRewardedVideo() {
		if(REWARDED_VIDEO.equals(shownType)) {
			delegate.didCompleteRewardedVideo(shownLocation, rewards.get(shownLocation));
		}
	}

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		cached.clear();
		shownType = null;
	}

	public static void setDelegate(ChartboostDelegate chartboostDelegate) {
		delegate = chartboostDelegate;
	}

	public static void setLoggingLevel(CBLogging.Level level) {
		loggingLevel = level;
	}

	public static void cacheInterstitial(String location) {
		if(delegate.shouldRequestInterstitial(location)) {
			cache(INTERSTITIAL, location);
		}
	}

	public static void showInterstitial(String location) {
		if(take(INTERSTITIAL, location) && delegate.shouldDisplayInterstitial(location)) {
			show(INTERSTITIAL, location);
			delegate.didDisplayInterstitial(location);
		}
	}

	public static void cacheRewardedVideo(String location) {
		cache(REWARDED_VIDEO, location);
	}

	public static void showRewardedVideo(String location) {
		if(take(REWARDED_VIDEO, location) && delegate.shouldDisplayRewardedVideo(location)) {
			show(REWARDED_VIDEO, location);
			delegate.didDisplayRewardedVideo(location);
		}
	}

	public static void cacheMoreApps(String location) {
		cache(MORE_APPS, location);
	}

	public static void showMoreApps(String location) {
		if(take(MORE_APPS, location)) {
			show(MORE_APPS, location);
		}
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	/** Closes the ad on screen: true if there was one. */
	public static boolean onBackPressed() {
		if(shownType == null) {
			return false;
		}
		if(INTERSTITIAL.equals(shownType)) {
			delegate.didCloseInterstitial(shownLocation);
			delegate.didDismissInterstitial(shownLocation);
		} else if(REWARDED_VIDEO.equals(shownType)) {
			delegate.didCloseRewardedVideo(shownLocation);
			delegate.didDismissRewardedVideo(shownLocation);
		}
		shownType = null;
		return true;
	}

	private static void cache(String type, String location) {
		if(rewards.containsKey(location)) {
			cached.add(type + ":" + location);
			if(INTERSTITIAL.equals(type)) {
				delegate.didCacheInterstitial(location);
			} else if(REWARDED_VIDEO.equals(type)) {
				delegate.didCacheRewardedVideo(location);
			}
		} else {
			failToLoad(type, location);
		}
	}

	// an ad that was not cached first fails to load
	private static boolean take(String type, String location) {
		if(cached.remove(type + ":" + location)) {
			return true;
		}
		failToLoad(type, location);
		return false;
	}

	private static void failToLoad(String type, String location) {
		if(INTERSTITIAL.equals(type)) {
			delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
		} else if(REWARDED_VIDEO.equals(type)) {
			delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
		}
	}

	private static void show(String type, String location) {
		if(loggingLevel == CBLogging.Level.ALL) {
			Log.d("Chartboost", "showing " + type + " in " + location);
		}
		shownType = type;
		shownLocation = location;
	}
}

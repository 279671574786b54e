// Stand-in for Chartboost's delegate (com.chartboost.sdk.ChartboostDelegate): the ad events the game
// hears, each doing nothing (or allowing the ad) unless overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Defaults every ad callback to doing nothing or to allowing the ad; unlike the SDK's delegate, it
 * has no more-apps callbacks.
 */
public abstract class ChartboostDelegate {

	public boolean shouldRequestInterstitial(String location) {
		return true;
	}

	public boolean shouldDisplayInterstitial(String location) {
		return true;
	}

	public void didDisplayInterstitial(String location) {
	}

	public void didCacheInterstitial(String location) {
	}

	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
	}

	public void didDismissInterstitial(String location) {
	}

	public void didCloseInterstitial(String location) {
	}

	public void didClickInterstitial(String location) {
	}

	public boolean shouldDisplayRewardedVideo(String location) {
		return true;
	}

	public void didDisplayRewardedVideo(String location) {
	}

	public void didCacheRewardedVideo(String location) {
	}

	public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
	}

	public void didDismissRewardedVideo(String location) {
	}

	public void didCloseRewardedVideo(String location) {
	}

	public void didClickRewardedVideo(String location) {
	}

	public void didCompleteRewardedVideo(String location, int reward) {
	}
}

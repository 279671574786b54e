/*
 * Instance methods start Fyber and drive one interstitial and one rewarded-video requester. The
 * static native methods are the callbacks through which the other Fyber classes report back. Start
 * must succeed first, and it needs FyberActivity.onCreate to have already run. Until then every
 * request and show call does nothing, and both ready checks return false.
 */
package com.jalrorel.sdk.s4efyber;

import android.util.Log;

import com.fyber.Fyber;
import com.fyber.utils.FyberLogger;

public class FyberMain {
	private static final String TAG = FyberMain.class.getSimpleName();

	/**
	 * Both requesters stay null until Start succeeds.
	 */
	private FyberInterstitialActivity interstitial = null;
	private FyberRewardedVideoActivity rewardedVideo = null;

	// Callback functions

	public static native void InterstitialReceivedCallback(int status);
	public static native void InterstitialReceivedErrorCallback(int status);
	public static native void InterstitialErrorCallback(int status);
	public static native void InterstitialStartedCallback(int status);
	public static native void InterstitialEndedCallback(int status);
	public static native void InterstitialEndedAbortCallback(int status);
	public static native void InterstitialEndedErrorCallback(int status);
	public static native void InterstitialEndedSuccessCallback(int status);

	public static native void RewardedVideoReceivedCallback(int status);
	public static native void RewardedVideoReceivedErrorCallback(int status);
	public static native void RewardedVideoErrorCallback(int status);
	public static native void RewardedVideoStartedCallback(int status);
	public static native void RewardedVideoEndedCallback(int status);
	public static native void RewardedVideoEndedAbortCallback(int status);
	public static native void RewardedVideoEndedErrorCallback(int status);
	public static native void RewardedVideoEndedSuccessCallback(int status);

	public void Start(String appid, String securityToken) {
		// If the listener has not been created yet, Start returns silently and the later calls
		// stay no-ops.
		if (FyberActivity.singleton != null && FyberActivity.singleton.activity != null) {
			Log.v(TAG, "Start with appID " + appid);
			Fyber.with(appid, FyberActivity.singleton.activity).withSecurityToken(securityToken).start();
			// Calling Start again replaces both requesters and drops any ad they had loaded.
			interstitial = new FyberInterstitialActivity(FyberActivity.singleton.activity);
			rewardedVideo = new FyberRewardedVideoActivity(FyberActivity.singleton.activity);
		}
	}

	public void SetLoggingLevel(boolean level) {
		Log.v(TAG, "SetLoggingLevel to " + level);
		FyberLogger.enableLogging(level);
	}

	public void RequestInterstitial() {
		if(interstitial != null) {
			Log.v(TAG, "RequestInterstitial");
			interstitial.request();
		}
	}

	/**
	 * False covers both "not started" and "nothing loaded".
	 */
	public boolean IsInterstitialReady() {
		boolean retValue = false;
		if (interstitial != null) {
			Log.v(TAG, "IsInterstitialReady");
			retValue = interstitial.isReady();
		}
		return retValue;
	}

	/**
	 * Once started, show reports its own error when no ad is loaded; before Start, no callback is
	 * sent at all.
	 */
	public void ShowInterstitial() {
		if(interstitial != null) {
			Log.v(TAG, "ShowInterstitial");
			interstitial.show();
		}
	}

	public void RequestRewardedVideo() {
		if(rewardedVideo != null) {
			Log.v(TAG, "RequestRewardedVideo");
			rewardedVideo.request();
		}
	}

	public boolean IsRewardedVideoReady() {
		boolean retValue = false;
		if (rewardedVideo != null) {
			Log.v(TAG, "IsRewardedVideoReady");
			retValue = rewardedVideo.isReady();
		}
		return retValue;
	}

	public void ShowRewardedVideo() {
		if (rewardedVideo != null) {
			Log.v(TAG, "ShowRewardedVideo");
			rewardedVideo.show();
		}
	}

	/**
	 * Only logs; no test UI is opened.
	 */
	public void ShowTestSuitUI() {
		if (FyberActivity.singleton == null || FyberActivity.singleton.activity != null) {
			Log.v(TAG, "ShowTestSuitUI");
		}
	}

	/**
	 * Only logs.
	 */
	public void OutputTestSuitLog() {
		Log.v(TAG, "OutputTestSuitLog");
	}
}

package com.jalrorel.sdk.s4echartboost;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * Bridge between native code and the Chartboost SDK. Native code sets the app ID and signature,
 * then calls Start. SDK events come back through the delegate and reach native code through the
 * native methods below.
 */
public class ChartBoostActivity
{
	// Data members

    private static final String TAG = ChartBoostActivity.class.getSimpleName();

	/**
	 * Static, so the values outlive any one instance. Both stay null until set, and Start hands
	 * them to the SDK as they are.
	 */
	private static String APP_ID = null;
	private static String APP_SIGNATURE = null;

	/**
	 * Assigned only in Start. Resume, Suspend and Destroy pass it to the SDK, so calling them
	 * before Start passes null.
	 */
	private Activity activity;

	// ChartBoost SDK delegate callbacks

	private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate()
	{
		/**
		 * Called before an interstitial is requested.
		 *
		 * @param location The location for the Chartboost impression type
		 * @return true if the interstitial should be requested, false if not.
		 */
		@Override
		public boolean shouldRequestInterstitial(String location) {
			// No location is filtered; every interstitial request goes ahead.
			Log.i(TAG, "ChartboostDelegate::shouldRequestInterstitial in location: " + location);
			return true;
		}

		/**
		 * Called before an interstitial has been displayed on the screen.
		 * Reports the interstitial start to native code.
		 *
		 * @param location The location for the Chartboost impression type
		 * @return true if the interstitial should be displayed, false if not.
		 */
		@Override
		public boolean shouldDisplayInterstitial(String location) {
			Log.i(TAG, "ChartboostDelegate::shouldDisplayInterstitial in location: " + location);
			// Native code hears of the start here, before the ad is on screen.
			// didDisplayInterstitial reports nothing.
			InterstitialStarted(0);
			return true;
		}

		/**
		 * Called after an interstitial has been displayed on the screen.
		 *
		 * @param location The location for the Chartboost impression type
		 */
		@Override
		public void didDisplayInterstitial(String location) {
			Log.i(TAG, "ChartboostDelegate::didDisplayInterstitial in location: " + location);
		}

		/**
		 * Called after an interstitial has been cached.
		 *
		 * @param location The location for the Chartboost impression type
		 */
		@Override
		public void didCacheInterstitial(String location) {
			Log.i(TAG, "ChartboostDelegate::didCacheInterstitial in location: " + location);
			InterstitialReceived(0);
		}

		/**
		 * Called after an interstitial has attempted to been cached but failed.
		 *
		 * @param location The location for the Chartboost impression type
		 * @param error The reason for the error defined via a CBImpressionError
		 */
		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			Log.i(TAG, "ChartboostDelegate::didFailToLoadInterstitial in location: " + location + " with error: " + error.name());
			InterstitialReceivedError(0);
		}

		/**
		 * Called after an interstitial has been dismissed.
		 *
		 * @param location The location for the Chartboost impression type
		 */
		@Override
		public void didDismissInterstitial(String location) {
			Log.i(TAG, "ChartboostDelegate::didDismissInterstitial in location: " + location);
			// Dismiss, close and click each raise their own ended event in native code.
			InterstitialEndedDismissed(0);
		}

		/**
		 * Called after an interstitial has been closed.
		 *
		 * @param location The location for the Chartboost impression type
		 */
		@Override
		public void didCloseInterstitial(String location) {
			Log.i(TAG, "ChartboostDelegate::didCloseInterstitial in location: " + location);
			InterstitialEndedClosed(0);
		}

		/**
		 * Called after an interstitial has been clicked.
		 *
		 * @param location The location for the Chartboost impression type
		 */
		@Override
		public void didClickInterstitial(String location) {
			Log.i(TAG, "ChartboostDelegate::didClickInterstitial in location: " + location);
			InterstitialEndedClicked(0);
		}

		/**
		 * Called before a rewarded video has been displayed on the screen.
		 * Reports the rewarded video start to native code.
		 *
		 * @param location The location for the Chartboost impression type
		 * @return true if the rewarded video should be displayed, false if not.
		 */
		@Override
		public boolean shouldDisplayRewardedVideo(String location) {
			Log.i(TAG, "ChartboostDelegate::shouldDisplayRewardedVideo in location: " + location);
			// As with interstitials, the start is reported before display, and
			// didDisplayRewardedVideo reports nothing.
			RewardedVideoStarted(0);
			return true;
		}

		/**
		 * Called after a rewarded video has been displayed on the screen.
		 *
		 * @param location The location for the Chartboost impression type
		 */
		@Override
		public void didDisplayRewardedVideo(String location) {
			Log.i(TAG, "ChartboostDelegate::didDisplayRewardedVideo in location: " + location);
		}

		/**
		 * Called after a rewarded video has been cached.
		 *
		 * @param location The location for the Chartboost impression type
		 */
		@Override
		public void didCacheRewardedVideo(String location) {
			Log.i(TAG, "ChartboostDelegate::didCacheRewardedVideo in location: " + location);
			RewardedVideoReceived(0);
		}

		/**
		 * Called after a rewarded video has attempted to been cached but failed.
		 *
		 * @param location The location for the Chartboost impression type
		 * @param error The reason for the error defined via a CBImpressionError
		 */
		@Override
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
			Log.i(TAG, "ChartboostDelegate::didFailToLoadRewardedVideo in location: " + location + " with error: " + error.name());
			RewardedVideoReceivedError(0);
		}

		/**
		 * Called after a rewarded video has been dismissed.
		 *
		 * @param location The location for the Chartboost impression type
		 */
		@Override
		public void didDismissRewardedVideo(String location) {
			Log.i(TAG, "ChartboostDelegate::didDismissRewardedVideo in location: " + location);
			RewardedVideoEndedDismissed(0);
		}

		/**
		 * Called after a rewarded video has been closed.
		 *
		 * @param location The location for the Chartboost impression type
		 */
		@Override
		public void didCloseRewardedVideo(String location) {
			Log.i(TAG, "ChartboostDelegate::didCloseRewardedVideo in location: " + location);
			RewardedVideoEndedClosed(0);
		}

		/**
		 * Called after a rewarded video has been clicked.
		 *
		 * @param location The location for the Chartboost impression type
		 */
		@Override
		public void didClickRewardedVideo(String location) {
			Log.i(TAG, "ChartboostDelegate::didClickRewardedVideo in location: " + location);
			RewardedVideoEndedClicked(0);
		}

		/**
		 * Called after a rewarded video has been viewed completely.
		 *
		 * @param location The location for the Chartboost impression type
		 * @param reward The reward passed on to native code
		 */
		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			Log.i(TAG, "ChartboostDelegate::didCompleteRewardedVideo with reward: " + reward +" in location: " + location);
			// The reward amount goes to native code through the argument named isSuccess.
			RewardedVideoEndedSuccess(reward);
		}
	};

	// Callback functions

	public native void InterstitialReceived(int nothing);
	public native void InterstitialReceivedError(int nothing);
	public native void InterstitialStarted(int nothing);
	public native void InterstitialEndedClosed(int nothing);
	public native void InterstitialEndedDismissed(int nothing);
	public native void InterstitialEndedClicked(int nothing);

	public native void RewardedVideoReceived(int nothing);
	public native void RewardedVideoReceivedError(int nothing);
	public native void RewardedVideoStarted(int nothing);
	public native void RewardedVideoEndedClosed(int nothing);
	public native void RewardedVideoEndedDismissed(int nothing);
	public native void RewardedVideoEndedSuccess(int isSuccess);
	public native void RewardedVideoEndedClicked(int nothing);

	public void SetAppId(String appId) {
		// A null argument is ignored and leaves the earlier value in place.
		if (appId != null) {
			Log.i(TAG, "SetAppId: Setting Chartboost app ID to " + appId);
			APP_ID = appId;
		}
	}

	public void SetAppSignature(String appSignature) {
		if (appSignature != null) {
			Log.i(TAG, "SetAppSignature: Setting Chartboost app signature");
			APP_SIGNATURE = appSignature;
		}
	}

	/**
	 * Call SetAppId and SetAppSignature first. The order is: start the SDK with the stored values,
	 * register the delegate, enable full SDK logging, then signal onStart for the captured
	 * activity.
	 */
	public void Start() {
		Log.i(TAG, "Start");
		activity = LoaderActivity.m_Activity;
		Chartboost.startWithAppId(this.activity, APP_ID, APP_SIGNATURE);
		Chartboost.setDelegate(this.chartBoostDelegate);
		Chartboost.setLoggingLevel(CBLogging.Level.ALL);

		Resume();
	}

	public void CacheInterstitial(String location) {
		Log.i(TAG, "CacheInterstitial");
		// The outcome arrives through didCacheInterstitial or didFailToLoadInterstitial, not as a
		// return value.
		Chartboost.cacheInterstitial(location);
	}

	public void ShowInterstitial(String location) {
		Log.i(TAG, "ShowInterstitial");
		Chartboost.showInterstitial(location);
	}

	public void CacheRewardedVideo(String location) {
		Log.i(TAG, "CacheRewardedVideo");
		// The outcome arrives through didCacheRewardedVideo or didFailToLoadRewardedVideo.
		Chartboost.cacheRewardedVideo(location);
	}

	public void ShowRewardedVideo(String location) {
		Log.i(TAG, "ShowRewardedVideo");
		Chartboost.showRewardedVideo(location);
	}

	public void CacheMoreApps(String location) {
		Log.i(TAG, "CacheMoreApps");
		// The delegate handles no More Apps events, so native code gets no callbacks for these
		// calls.
		Chartboost.cacheMoreApps(location);
	}

	public void ShowMoreApps(String location) {
		Log.i(TAG, "ShowMoreApps");
		Chartboost.showMoreApps(location);
	}

	public void Resume() {
		Log.i(TAG, "Resume");
		Chartboost.onStart(this.activity);
	}

	public void Suspend() {
		Log.i(TAG, "Suspend");
		Chartboost.onStop(this.activity);
	}

	public void Destroy() {
		Log.i(TAG, "Destroy");
		Chartboost.onDestroy(this.activity);
	}

	/**
	 * Returns the SDK's answer; true means Chartboost consumed the back press.
	 */
	public boolean OnKeyBackPressed()
	{
		Log.i(TAG, "OnKeyBackPressed");
		return Chartboost.onBackPressed();
	}
}

/*
 * Records the host activity and publishes this listener as a static singleton, which FyberMain
 * needs before it can start. It also turns the results of ad activities launched with its request
 * codes into native callbacks. An interstitial result sends a generic ended callback first and
 * then one callback for its close reason. A rewarded-video result sends ended and then one
 * callback chosen by the ENGAGEMENT_STATUS string. Results other than RESULT_OK send nothing, and
 * every result is still passed to super.
 */
package com.jalrorel.sdk.s4efyber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;

public class FyberActivity extends AbstractActivityEventListener {
	private static final String TAG = FyberActivity.class.getSimpleName();
	/**
	 * These codes must stay distinct, because onActivityResult routes results only by comparing
	 * against them; the offerwall code is never matched here.
	 */
	public static final int INTERSTITIAL_REQUEST_CODE = 0x2258;
	public static final int REWARDED_VIDEO_REQUEST_CODE = 0x225C;
	public static final int OFFERWALL_REQUEST_CODE = 0x225B;
	public Activity activity;
	public static FyberActivity singleton = null;

	// Activity class events

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v( TAG, "onCreate called" );
		super.onCreate( savedInstanceState );

		activity = HCApplication.getInstance();
		// FyberMain.Start checks this field and does nothing until onCreate has run.
		singleton = this;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Log.v( TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode );
		// Cancelled or failed activity results skip every native callback.
		if( resultCode == Activity.RESULT_OK ) {
			if(requestCode == INTERSTITIAL_REQUEST_CODE) {
				InterstitialAdCloseReason adStatus = (InterstitialAdCloseReason)data.getSerializableExtra("AD_STATUS");
				Log.v(TAG, "onActivityResult: Interstitial closed with status - " + adStatus);
				// The generic end is reported before the reason, so native code sees "ended"
				// first.
				FyberMain.InterstitialEndedCallback(0);

				// The four checks are separate ifs; a reason that matches none of them leaves only
				// the ended callback sent.
				if(adStatus.equals(InterstitialAdCloseReason.ReasonError)) {
					String errorMessage = data.getStringExtra("ERROR_MESSAGE");
					Log.e(TAG, "onActivityResult: Interstitial error - " + errorMessage);
					FyberMain.InterstitialEndedErrorCallback(0);
				}
				// An unknown reason is reported through the general interstitial error callback,
				// not the ended-error one.
				if(adStatus.equals(InterstitialAdCloseReason.ReasonUnknown)) {
					String errorMessage = data.getStringExtra("ERROR_MESSAGE");
					Log.e(TAG, "onActivityResult: Unknown error - " + errorMessage);
					FyberMain.InterstitialErrorCallback(0);
				}
				if(adStatus.equals(InterstitialAdCloseReason.ReasonUserClosedAd)) {
					Log.v(TAG, "onActivityResult: User closed interstitial");
					FyberMain.InterstitialEndedAbortCallback(0);
				}
				if(adStatus.equals(InterstitialAdCloseReason.ReasonUserClickedOnAd)) {
					Log.v(TAG, "onActivityResult: User clicked interstitial");
					FyberMain.InterstitialEndedSuccessCallback(0);
				}
			}
			if(requestCode == REWARDED_VIDEO_REQUEST_CODE)
			{
				// As with interstitials, ended always comes before the status-specific callback.
				FyberMain.RewardedVideoEndedCallback(0);
				String engagement_status = data.getStringExtra("ENGAGEMENT_STATUS");

				// String switch compares with equals; any other status falls to default and is
				// reported as a general error.
				switch (engagement_status)
				{
					case "CLOSE_FINISHED":
						Log.v(TAG, "onActivityResult: The video has finished after completing. The user will be rewarded.");
						FyberMain.RewardedVideoEndedSuccessCallback(0);
						break;
					case "CLOSE_ABORTED":
						Log.v(TAG, "onActivityResult: The video has finished before completing. The user might have aborted it, either explicitly (by tapping the close button) or implicitly (by switching to another app) or it was interrupted by an asynchronous event like an incoming phone call.");
						FyberMain.RewardedVideoEndedAbortCallback(0);
						break;
					case "ERROR":
						Log.e(TAG, "onActivityResult: The video was interrupted or failed to play due to an error.");
						FyberMain.RewardedVideoEndedErrorCallback(0);
						break;
					default:
						Log.e(TAG, "onActivityResult: Unknown error.");
						FyberMain.RewardedVideoErrorCallback(0);
						break;
				}
			}
		}

		// Called for every request and result code, including ones not handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
}

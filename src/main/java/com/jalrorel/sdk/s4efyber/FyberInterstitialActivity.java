/*
 * Asks Fyber for an interstitial, keeps the returned ad intent through the base class, and shows
 * it by starting that intent for a result under the interstitial request code. FyberActivity then
 * receives the close reason. Each override lets the base class update the intent before it
 * notifies native code.
 */
package com.jalrorel.sdk.s4efyber;

import android.app.Activity;
import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.RequestError;

public class FyberInterstitialActivity extends FyberRequestCallback {
    private static final String TAG = FyberInterstitialActivity.class.getSimpleName();

    public FyberInterstitialActivity(Activity inActivity) {
        activity = inActivity;
    }

    @Override
    public void request() {
        if(activity != null) {
            // Passes this object as the callback, so Fyber's answer arrives in the overrides
            // below. With a null activity no request is made and no callback fires.
            InterstitialRequester.create(this).request(activity);
        }
    }

    @Override
    public void show() {
        if(intent != null && activity != null) {
            // Show the interstitial by starting the activity from the ad intent
            activity.startActivityForResult(intent, getRequestCode());
            // The started callback fires right after the launch, before any result comes back.
            FyberMain.InterstitialStartedCallback(0);
            // Clearing the intent makes isReady false, so each loaded ad is shown once and a new
            // request is needed.
            intent = null;
        } else {
            // Calling show with nothing loaded is reported as an error rather than ignored.
            FyberMain.InterstitialErrorCallback(0);
        }
    }

    @Override
    public boolean isReady() {
        return intent != null;
    }

    @Override
    public void onAdAvailable(Intent intent) {
        // The base stores the intent first, so IsInterstitialReady already returns true when
        // native code reacts to the received callback.
        super.onAdAvailable(intent);
        FyberMain.InterstitialReceivedCallback(0);
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        super.onAdNotAvailable(adFormat);
        FyberMain.InterstitialReceivedErrorCallback(0);
    }

    @Override
    public void onRequestError(RequestError requestError) {
        super.onRequestError(requestError);
        FyberMain.InterstitialErrorCallback(0);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    protected int getRequestCode() {
        return FyberActivity.INTERSTITIAL_REQUEST_CODE;
    }

}

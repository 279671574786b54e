/*
 * Asks Fyber for a rewarded video, keeps the returned ad intent through the base class, and plays
 * it by starting that intent for a result under the rewarded-video request code. FyberActivity
 * then reads the engagement status. Each override lets the base class update the intent before it
 * sends the matching native callback.
 */
package com.jalrorel.sdk.s4efyber;

import android.app.Activity;
import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;

public class FyberRewardedVideoActivity extends FyberRequestCallback {
    private static final String TAG = FyberRewardedVideoActivity.class.getSimpleName();

    public FyberRewardedVideoActivity(Activity inActivity) {
        activity = inActivity;
    }

    @Override
    public void request() {
        if(activity != null) {
            // This object is the callback, so Fyber's answer arrives in the overrides below. With
            // no activity, nothing is requested and nothing is reported.
            RewardedVideoRequester.create(this).request(activity);
        }
    }

    @Override
    public void show() {
        if(intent != null && activity != null) {
            // Show the rewarded video by starting the activity from the ad intent
            activity.startActivityForResult(intent, getRequestCode());
            // Started is sent as soon as the activity is launched, before any result arrives.
            FyberMain.RewardedVideoStartedCallback(0);
            // Dropping the intent means each loaded video plays once; it must be requested again
            // before the next show.
            intent = null;
        } else {
            // Showing with no loaded video is reported as a general rewarded-video error.
            FyberMain.RewardedVideoErrorCallback(0);
        }
    }

    @Override
    public boolean isReady() {
        return intent != null;
    }

    @Override
    public void onAdAvailable(Intent intent) {
        // The intent is stored before native code hears of it, so IsRewardedVideoReady is already
        // true.
        super.onAdAvailable(intent);
        FyberMain.RewardedVideoReceivedCallback(0);
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        super.onAdNotAvailable(adFormat);
        FyberMain.RewardedVideoReceivedErrorCallback(0);
    }

    @Override
    public void onRequestError(RequestError requestError) {
        super.onRequestError(requestError);
        FyberMain.RewardedVideoErrorCallback(0);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public int getRequestCode() {
        // Must match the code FyberActivity checks for, or the engagement result is never
        // reported.
        return FyberActivity.REWARDED_VIDEO_REQUEST_CODE;
    }

}

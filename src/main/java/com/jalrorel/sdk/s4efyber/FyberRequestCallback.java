/*
 * Shared base for the Fyber requesters. It holds the activity and the last ad intent, and that
 * intent is the readiness state. Fyber's availability callback stores the intent, while the no-ad
 * and error callbacks clear it. Subclasses supply request, show, isReady, a log tag and the
 * request code used when starting the ad.
 */
package com.jalrorel.sdk.s4efyber;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;

public abstract class FyberRequestCallback implements RequestCallback {
    protected Intent intent;
    protected Activity activity;

    protected abstract void request();
    protected abstract void show();
    protected abstract boolean isReady();
    protected abstract String getLogTag();
    protected abstract int getRequestCode();

    @Override
    public void onAdAvailable(Intent intent) {
        this.intent = intent;
        // The format is worked out only for the log line.
        AdFormat adFormat = AdFormat.fromIntent(intent);
        Log.v(getLogTag(), "onAdAvailable: intent = " + intent + ", adFormat = " + adFormat);
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        Log.v(getLogTag(), "onAdNotAvailable: adFormat = " + adFormat);
        // Clearing here stops an ad from an earlier request being shown after a later request
        // finds none.
        intent = null;
    }

    @Override
    public void onRequestError(RequestError requestError) {
        Log.e(getLogTag(), "onRequestError: something went wrong with the request: " + requestError.getDescription());
        // An errored request also leaves nothing ready to show.
        intent = null;
    }
}

/*
 * Connects the game to AppsFlyer tracking. The lifecycle hooks report app launches, but only after
 * s4eAppsFlyerStartTracker has stored a dev key. The other methods forward the debug flag and
 * custom or purchase events. DEV_KEY and isTrackerInited are static, so the key given through one
 * instance also switches on tracking in the lifecycle hooks of any instance. Event parameters
 * arrive as one string of "key,value" pairs separated by semicolons.
 */
package com.jalrorel.sdk.s4eappsflyer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerActivity extends AbstractActivityEventListener {
	private static final String TAG = AppsFlyerActivity.class.getSimpleName();
	static String DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
	private static boolean isTrackerInited = false; // the game has given its dev key
	public Activity activity;

	// Activity class events

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v( TAG, "onCreate called" );
		super.onCreate( savedInstanceState );

		activity = HCApplication.getInstance();
		// Before the start call there is no key, so launch creation tracks nothing.
		if (isTrackerInited) {
			AppsFlyerLib.getInstance().startTracking(activity.getApplication(), DEV_KEY);
			AppsFlyerLib.getInstance().trackAppLaunch(activity.getApplication(), DEV_KEY);
		}
	}

	@Override
	public void onResume() {
		Log.v( TAG, "onResume called" );
		super.onResume();
		// Each resume counts as a launch once tracking has been started.
		if (isTrackerInited) {
			AppsFlyerLib.getInstance().trackAppLaunch(activity.getApplication(), DEV_KEY);
		}
	}

	public void s4eAppsFlyerStartTracker(String kAppsFlyerDevKey, String iOSAppId)
	{
		Log.i(TAG, "s4eAppsFlyerStartTracker");
		DEV_KEY = kAppsFlyerDevKey;
		isTrackerInited = true;
		// Uses LoaderActivity's activity instead of the field set in onCreate, so this works even
		// if onCreate has not run on this instance.
		AppsFlyerLib.getInstance().startTracking(LoaderActivity.m_Activity.getApplication(), DEV_KEY);
	}

	public void s4eAppsFlyerSetDebug(boolean enabled)
	{
		Log.i(TAG, "s4eAppsFlyerSetDebug");
        AppsFlyerLib.getInstance().setDebugLog(enabled);
	}

	/**
	 * Only logs; launches on resume are already tracked in onResume.
	 */
	public void s4eAppsFlyerResume()
	{
		Log.i(TAG, "s4eAppsFlyerResume");
	}

	public void s4eAppsFlyerTrackEvent(String pEventName, String pValue)
	{
		Log.i(TAG, "s4eAppsFlyerTrackEvent");
        Map<String, Object> eventValue = new HashMap<>();

        // For example, "level,5;score,100" gives {level=5, score=100}. "bad" has no comma and is
        // skipped, "a,b,c" keeps only a=b, and an empty string yields an empty map. A repeated key
        // keeps its last value.
        String[] values = pValue.split(";");
        for(String tempValue : values)
        {
            String[] keyValuePair = tempValue.split(",");
            if(keyValuePair.length >= 2) {
                Log.i(TAG, "s4eAppsFlyerTrackEvent_platform - " + keyValuePair[0] + " with value " + keyValuePair[1]);
                eventValue.put(keyValuePair[0], keyValuePair[1]);
            }
        }

        AppsFlyerLib.getInstance().trackEvent(LoaderActivity.m_Activity.getApplicationContext(), pEventName, eventValue);
	}

	public void s4eAppsFlyerTrackPurchaseEvent(String pContentId, String pContentType, String pPrice, String pCurrency, int pQuantity)
	{
		Log.i(TAG, "s4eAppsFlyerTrackPurchaseEvent");

        Map<String, Object> eventValue = new HashMap<String, Object>();

        // Every value is sent as a string except quantity, which is boxed to an Integer.
        eventValue.put("af_revenue", pPrice);
        eventValue.put("af_content_type", pContentType);
        eventValue.put("af_content_id", pContentId);
        eventValue.put("af_currency",pCurrency);
        eventValue.put("af_quantity", pQuantity);
        AppsFlyerLib.getInstance().trackEvent(LoaderActivity.m_Activity.getApplicationContext(), "af_purchase", eventValue);
	}
}

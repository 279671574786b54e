// Stand-in base of Fyber's ad requesters (com.fyber.requesters): the ad network is not reached.
// A format has no ad unless a test's own call makes one available (setAdAvailable); an available
// ad comes as the intent that shows it.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fyber.ads.AdFormat;
import com.fyber.utils.FyberLogger;

import java.util.EnumSet;
import java.util.Set;

public abstract class Requester {

	public static final String ACTION_SHOW_AD = "com.fyber.ads.SHOW_AD";

	private static final Set<AdFormat> available = EnumSet.noneOf(AdFormat.class);

	private final RequestCallback callback;
	private final AdFormat adFormat;

	Requester(RequestCallback callback, AdFormat adFormat) {
		this.callback = callback;
		this.adFormat = adFormat;
	}

	public static void setAdAvailable(AdFormat adFormat, boolean isAvailable) {
		if(isAvailable) {
			available.add(adFormat);
		} else {
			available.remove(adFormat);
		}
	}

	public void request(Context context) {
		boolean isAvailable = available.contains(adFormat);
		if(FyberLogger.isLogging()) {
			Log.d("Fyber", "request " + adFormat + ": available = " + isAvailable);
		}
		if(isAvailable) {
			callback.onAdAvailable(new Intent(ACTION_SHOW_AD).setPackage(context.getPackageName()).putExtra(AdFormat.EXTRA, adFormat));
		} else {
			callback.onAdNotAvailable(adFormat);
		}
	}
}

// Stand-in for Fyber's ad request callback (com.fyber.requesters.RequestCallback).
package com.fyber.requesters;

import android.content.Intent;

import com.fyber.ads.AdFormat;

public interface RequestCallback {

	void onAdAvailable(Intent intent);

	void onAdNotAvailable(AdFormat adFormat);

	void onRequestError(RequestError requestError);
}

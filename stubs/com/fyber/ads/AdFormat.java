// Stand-in for Fyber's ad formats (com.fyber.ads.AdFormat): an ad's intent names its format.
package com.fyber.ads;

import android.content.Intent;

public enum AdFormat {
	INTERSTITIAL, REWARDED_VIDEO;

	public static final String EXTRA = "AD_FORMAT";

	public static AdFormat fromIntent(Intent intent) {
		return (AdFormat) intent.getSerializableExtra(EXTRA);
	}
}

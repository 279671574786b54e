// Stand-in for Fyber's interstitial close reasons (com.fyber.ads.interstitials.InterstitialAdCloseReason),
// which the ad screen returns as its result's AD_STATUS.
package com.fyber.ads.interstitials;

public enum InterstitialAdCloseReason {
	ReasonUserClickedOnAd, ReasonUserClosedAd, ReasonError, ReasonUnknown
}

// Stand-in for Chartboost's errors (com.chartboost.sdk.Model.CBError): why an ad failed to load.
package com.chartboost.sdk.Model;

public class CBError {

	public enum CBImpressionError {
		NO_AD_FOUND
	}
}

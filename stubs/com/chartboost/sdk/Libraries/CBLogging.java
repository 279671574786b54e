// Stand-in for Chartboost's logging settings (com.chartboost.sdk.Libraries.CBLogging).
package com.chartboost.sdk.Libraries;

public class CBLogging {

	public enum Level {
		NONE, ALL
	}
}

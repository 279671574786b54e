// Stand-in for Fyber's rewarded video requester (com.fyber.requesters.RewardedVideoRequester).
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

public class RewardedVideoRequester extends Requester {

	private RewardedVideoRequester(RequestCallback callback) {
		super(callback, AdFormat.REWARDED_VIDEO);
	}

	public static RewardedVideoRequester create(RequestCallback callback) {
		return new RewardedVideoRequester(callback);
	}
}

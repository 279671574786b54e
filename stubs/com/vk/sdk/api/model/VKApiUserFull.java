// Stand-in for the VK Android SDK's VKApiUserFull: a user as VK's API describes it.
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiUserFull {

	public final JSONObject fields;

	public VKApiUserFull(JSONObject fields) {
		this.fields = fields;
	}
}

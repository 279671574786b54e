// Stand-in for the VK Android SDK's VKParser: makes a request's model from its answer.
package com.vk.sdk.api;

import org.json.JSONObject;

public abstract class VKParser {

	public abstract Object createModel(JSONObject object);
}

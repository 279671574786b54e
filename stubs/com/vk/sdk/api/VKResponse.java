// Stand-in for the VK Android SDK's VKResponse: a request's answer and the model its parser made of it.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

	public JSONObject json;

	public Object parsedModel;
}

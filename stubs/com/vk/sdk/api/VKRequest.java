// Stand-in for the VK Android SDK's VKRequest: VK's API servers are not reached. A request is
// answered with what a test's own call put in answers for its method; without one it fails
// as a request that cannot reach the server does.
package com.vk.sdk.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class VKRequest {

	public enum HttpMethod { GET, POST }

	public static abstract class VKRequestListener {

		public void onComplete(VKResponse response) {}

		public void onError(VKError error) {}

		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {}
	}

	/** The body VK's API answers, by method name (users.get, wall.post, ...), made from the request's parameters. */
	public static final Map<String, Function<VKParameters, String>> answers = new ConcurrentHashMap<String, Function<VKParameters, String>>();

	private final String methodName;
	private final VKParameters parameters;
	private final VKParser parser;

	public VKRequest(String methodName, VKParameters parameters) {
		this(methodName, parameters, HttpMethod.GET, null);
	}

	public VKRequest(String methodName, VKParameters parameters, HttpMethod httpMethod, VKParser parser) {
		this.methodName = methodName;
		this.parameters = parameters;
		this.parser = parser;
	}

	public void executeWithListener(VKRequestListener listener) {
		Function<VKParameters, String> answer = answers.get(methodName);
		if(answer == null) {
			listener.onError(new VKError(VKError.VK_REQUEST_HTTP_FAILED, "api.vk.com is not reached (" + methodName + ")"));
			return;
		}
		VKResponse response = new VKResponse();
		try {
			response.json = new JSONObject(answer.apply(parameters));
		} catch(JSONException e) {
			listener.onError(new VKError(VKError.VK_JSON_FAILED, e.getMessage()));
			return;
		}
		if(parser != null) {
			response.parsedModel = parser.createModel(response.json);
		}
		listener.onComplete(response);
	}
}

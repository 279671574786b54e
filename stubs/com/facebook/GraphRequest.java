// Stand-in for the Facebook SDK 4.x's GraphRequest. The Graph API cannot be reached from here:
// a request answers an error unless a test sets graphApi, which answers in its place.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.function.BiFunction;

public class GraphRequest {

	/** Answers a request (graph path and parameters in, raw response out); none by default. */
	public static volatile BiFunction<String, Bundle, String> graphApi;

	private final String graphPath;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(String graphPath, Callback callback) {
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(graphPath, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** The response reaches the callback on the main thread, as the SDK's does. */
	public void executeAsync() {
		final BiFunction<String, Bundle, String> api = graphApi;
		new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(api == null
				? new GraphResponse(null, new FacebookRequestError(-1, "The Graph API cannot be reached"))
				: new GraphResponse(api.apply(graphPath, parameters), null)));
	}

	public interface Callback {
		void onCompleted(GraphResponse response);
	}
}

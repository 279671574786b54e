// Stand-in for the Facebook SDK 4.x's GraphResponse: a graph request's raw answer or its error.
package com.facebook;

public class GraphResponse {

	private final String rawResponse;
	private final FacebookRequestError error;

	GraphResponse(String rawResponse, FacebookRequestError error) {
		this.rawResponse = rawResponse;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public String getRawResponse() {
		return rawResponse;
	}
}

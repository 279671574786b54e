// Stand-in for Fyber's request error (com.fyber.requesters.RequestError): the stand-in requesters
// do not reach a network, so they never fail; they answer that no ad is available.
package com.fyber.requesters;

public class RequestError {

	private final String description;

	public RequestError(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}

// Stand-in for the Facebook SDK 3.x FacebookServiceException: an error answered by the (stand-in) Graph.
package com.facebook;

public class FacebookServiceException extends FacebookException {
	private final FacebookRequestError error;

	public FacebookServiceException(FacebookRequestError error, String message) {
		super(message);
		this.error = error;
	}

	public FacebookRequestError getRequestError() {
		return error;
	}
}

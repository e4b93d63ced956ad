// Stand-in for the Facebook SDK 3.x FacebookRequestError.
package com.facebook;

public class FacebookRequestError {
	private final int errorCode;
	private final String message;

	public FacebookRequestError(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: errorCode: " + errorCode + ", message: " + message + "}";
	}
}

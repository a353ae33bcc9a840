// Stand-in for the Facebook SDK 3 (com.facebook.FacebookException): an error from the sign-in service.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}

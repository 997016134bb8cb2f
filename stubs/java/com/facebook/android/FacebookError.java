// Stand-in for the Facebook Android SDK's server error (com.facebook.android.FacebookError).
package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's server error (com.facebook.android.FacebookError).
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * This stub carries no error type or code, unlike the SDK's FacebookError.
	 */
	public FacebookError(String message) {
		super(message);
	}
}

// Stand-in for the Facebook Android SDK's dialog error (com.facebook.android.DialogError).
package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's dialog error (com.facebook.android.DialogError).
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * This stub holds no error code or failing URL, unlike the SDK's DialogError.
	 */
	public DialogError(String message) {
		super(message);
	}
}

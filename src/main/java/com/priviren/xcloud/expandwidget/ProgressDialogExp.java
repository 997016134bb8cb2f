package com.priviren.xcloud.expandwidget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The static show overloads mirror ProgressDialog.show and all end in the six-argument
 * CharSequence version. That version builds a plain ProgressDialog, not this subclass.
 */
public class ProgressDialogExp extends ProgressDialog {
	public ProgressDialogExp(Context context) {
		super(context);
	}

	public ProgressDialogExp(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Displays a ProgressDialog indicating that the application is busy.
	 * 
	 * @param context
	 *            the context is used to get the text of the title and message
	 * @param titleId
	 *            the resource id of the text to use as the title
	 * @param messageId
	 *            the resource id of the text to use as the message
	 * @return a handle to the ProgressDialog that can be used to dismiss it
	 * @throws Resources.NotFoundException
	 *             if either resource id is invalid
	 */
	public static ProgressDialog show(Context context, int titleId, int messageId) {
		// Not indeterminate, and through the four-argument overload not cancelable and with no
		// cancel listener.
		return show(context, context.getString(titleId), context.getString(messageId), false);
	}

	/**
	 * Displays a ProgressDialog indicating that the application is busy.
	 * 
	 * @param context
	 *            the context is used to get the text of the title and message
	 * @param titleId
	 *            the resource id of the text to use as the title
	 * @param messageId
	 *            the resource id of the text to use as the message
	 * @param indeterminate
	 *            true if the ProgressDialog is indeterminate, false otherwise
	 * @param cancelable
	 *            true if the ProgressDialog is cancelable, false otherwise
	 * @param cancelListener
	 *            an OnCancelListener to be invoked when the ProgressDialog is canceled
	 * @return a handle to the ProgressDialog that can be used to dismiss it
	 * @throws Resources.NotFoundException
	 *             is either resource id is invalid
	 */
	public static ProgressDialog show(Context context, int titleId, int messageId,
			boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
		return show(context, context.getString(titleId), context.getString(messageId),
				indeterminate, cancelable, cancelListener);
	}

	/**
	 * Displays a ProgressDialog indicating that the application is busy.
	 * 
	 * @param context
	 *            the context is used to get the text of the title and message
	 * @param titleId
	 *            the resource id of the text to use as the title
	 * @param message
	 *            the text to use as the message
	 * @return a handle to the ProgressDialog that can be used to dismiss it
	 * @throws Resources.NotFoundException
	 *             is titleId is invaid
	 */
	public static ProgressDialog show(Context context, int titleId, String message) {
		// Only the title is looked up as a resource. The message string is used as given.
		return show(context, context.getString(titleId), message, false);
	}

	/**
	 * Displays a ProgressDialog indicating that the application is busy.
	 * 
	 * @param context
	 *            the context is used to get the text of the title and message
	 * @param title
	 *            the text to use as the title
	 * @param message
	 *            the text to use as the message
	 * @return a handle to the ProgressDialog that can be used to dismiss it
	 */
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
		// Defaults to not indeterminate, not cancelable and no cancel listener.
		return show(context, title, message, false);
	}

	/**
	 * Displays a ProgressDialog indicating that the application is busy.
	 * 
	 * @param context
	 *            the context is used to get the text of the title and message
	 * @param title
	 *            the text to use as the title
	 * @param message
	 *            the text to use as the message
	 * @param indeterminate
	 *            true if the ProgressDialog is indeterminate, false otherwise
	 * @return a handle to the ProgressDialog that can be used to dismiss it
	 */
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate) {
		// Defaults cancelable to false with no listener, so the back key cannot dismiss the
		// dialog.
		return show(context, title, message, indeterminate, false, null);
	}

	/**
	 * Displays a ProgressDialog indicating that the application is busy.
	 * 
	 * @param context
	 *            the application's context
	 * @param title
	 *            the text to use as the title, or null to use the default
	 * @param message
	 *            the text to use as the message
	 * @param indeterminate
	 *            true if the ProgressDialog is indeterminate, false otherwise
	 * @param cancelable
	 *            true if the ProgressDialog is cancelable, false otherwise
	 * @return a handle to the ProgressDialog that can be used to dismiss it
	 */
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		// No cancel listener is set, though the back key can still cancel when cancelable is true.
		return show(context, title, message, indeterminate, cancelable, null);
	}

	/**
	 * Displays a ProgressDialog indicating that the application is busy.
	 * 
	 * @param context
	 *            the application's context
	 * @param title
	 *            the text to use as the title, or null to use the default
	 * @param message
	 *            the text to use as the message
	 * @param indeterminate
	 *            true if the ProgressDialog is indeterminate, false otherwise
	 * @param cancelable
	 *            true if the ProgressDialog is cancelable, false otherwise
	 * @param cancelListener
	 *            an OnCancelListener to be invoked when the ProgressDialog is canceled
	 * @return a handle to the ProgressDialog that can be used to dismiss it
	 */
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		// A touch outside never closes the dialog, even when cancelable is true. In that case only
		// the back key cancels it.
		dialog.setCanceledOnTouchOutside(false);
		// The dialog is not shown for an Activity that is finishing, because it has no window left
		// to attach to. Any other context always attempts show.
		if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
			// Any exception from show is printed and swallowed rather than passed to the caller.
			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The dialog is returned whether or not it was shown, so callers should check isShowing if
		// that matters.
		return dialog;
	}

	/**
	 * Displays a ProgressDialog indicating that the application is busy.
	 * 
	 * @param context
	 *            the context is used to get the text of the title and message
	 * @param title
	 *            the text to use as the title
	 * @param messageId
	 *            the resource id of the text to use as the message
	 * @return a handle to the ProgressDialog that can be used to dismiss it
	 */
	public static ProgressDialog show(Context context, String title, int messageId) {
		// Resolves only the message from resources. getString throws Resources.NotFoundException
		// for an invalid messageId.
		return show(context, title, context.getString(messageId), false);
	}
}

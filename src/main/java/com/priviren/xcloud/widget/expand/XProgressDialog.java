/*
 * Modal progress dialog that shows a message beside an image that spins while the dialog is
 * attached to a window. The static show overloads all route to the four-argument version, which
 * builds, configures and shows the dialog in one step. The rotation loaded in the constructors is
 * started on attach and stopped on detach, so the spin lasts only as long as the dialog is on
 * screen.
 */
package com.priviren.xcloud.widget.expand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.xcloud.R;

public class XProgressDialog extends Dialog{

	public XProgressDialog(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Both constructors call this, so rotateAnim is never null by the time the window callbacks
	 * use it.
	 */
	private void init(Context context){
		rotateAnim = AnimationUtils.loadAnimation(context,R.anim.public_rotate_anim);
	}
	
	private Animation rotateAnim;
	
	public XProgressDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}
	
	public static XProgressDialog show(Context context, int messageID){
		return show(context, context.getString(messageID), false, null);
	}
	
	public static XProgressDialog show(Context context, CharSequence message){
		return show(context, message, false, null);
	}
	
	
	public static XProgressDialog show(Context context, int messageID, boolean cancelable,
            OnCancelListener cancelListener){
		return show(context, context.getString(messageID), cancelable, cancelListener);
	}
	
	
	public static XProgressDialog show(Context context, CharSequence message, boolean cancelable,
            OnCancelListener cancelListener) {
		// setContentView must run before setMessage, because setMessage finds its text view in the
		// inflated layout and does nothing while the view is absent.
		XProgressDialog customProgressDialog = new XProgressDialog(context, R.style.ProgressDialogCustom);
		customProgressDialog.setContentView(R.layout.progress_dialog_view);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		customProgressDialog.setMessage(message);
		customProgressDialog.setCancelable(cancelable);
		customProgressDialog.setOnCancelListener(cancelListener);
		customProgressDialog.setCanceledOnTouchOutside(false);
		// Showing a dialog for an Activity that is finishing can fail, so in that case it is
		// skipped, and any exception from show is only printed. The dialog is returned either way,
		// so callers get an object that may never have been shown.
		if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
			try {
				customProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return customProgressDialog;
	}
	
	@Override
	public void onAttachedToWindow() {
		// Any earlier animation is cleared before the shared rotation restarts, so showing again
		// begins a fresh spin.
		ImageView img=(ImageView)findViewById(R.id.progressDialogImg);
		if(img!=null){
			img.clearAnimation();
			img.startAnimation(rotateAnim);
		}
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		ImageView img=(ImageView)findViewById(R.id.progressDialogImg);
		// The animation is reset and cancelled as well as cleared from the view, leaving it clean
		// for the next attach.
		rotateAnim.reset();
		rotateAnim.cancel();
		if(img!=null){
			img.clearAnimation();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * 设置进度文字
	 */
	public XProgressDialog setMessage(CharSequence strMessage) {
		// Returns this whether or not the text view exists, so calls can be chained.
		TextView tvMsg = (TextView) this.findViewById(R.id.msgTxv);
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		return this;
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	
}

/*
 * A modal progress dialog showing a rotating icon and a message. The static show overloads resolve
 * string resources and all lead to the four-argument version, which builds, styles and shows the
 * dialog, then returns it. The rotation starts when the window attaches and is stopped when it
 * detaches, so it runs only while the dialog is on screen.
 */
package com.priviren.xcloud.widget.expand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.xcloud.R;

/**  
 * @ClassName: NWProgressDialog  
 * @Description: 带进度加载的dialog  
 *   
 */
public class NWProgressDialog extends Dialog {

	/**
	 * Loaded once per dialog and reused by both the attach and detach handlers.
	 */
	private Animation anim;

	public NWProgressDialog(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context){
		anim = AnimationUtils.loadAnimation(context, R.anim.public_rotate_anim);
	}

	public NWProgressDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}
	
	/**  
	 * @Title: show  
	 * @Description: 显示对话框  
	 * @param context
	 * @param messageID
	 * @return NWProgressDialog    
	 */  
	public static NWProgressDialog show(Context context, int messageID){
		return show(context, context.getString(messageID), false, null);
	}
	
	/**  
	 * @Title: show  
	 * @Description: 显示对话框  
	 * @param context
	 * @param message
	 * @return NWProgressDialog    
	 */  
	public static NWProgressDialog show(Context context, CharSequence message){
		return show(context, message, false, null);
	}
	
	/**  
	 * @Title: show  
	 * @Description: 显示对话框  
	 * @param context
	 * @param messageID
	 * @param cancelable
	 * @param cancelListener
	 * @return NWProgressDialog    
	 */  
	public static NWProgressDialog show(Context context, int messageID, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
		return show(context, context.getString(messageID), cancelable, cancelListener);
	}
	
	/**  
	 * @Title: show  
	 * @Description: 显示对话框  
	 * @param context
	 * @param message
	 * @param cancelable
	 * @param cancelListener
	 * @return NWProgressDialog    
	 */  
	public static NWProgressDialog show(Context context, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
		NWProgressDialog customProgressDialog = new NWProgressDialog(context, R.style.ProgressDialogCustom);
		// The content view must be set before setMessage, because setMessage looks up the hint
		// view and silently does nothing if that view is not there yet.
		customProgressDialog.setContentView(R.layout.progress_dialog_view);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		customProgressDialog.setMessage(message);
		customProgressDialog.setCancelable(cancelable);
		customProgressDialog.setOnCancelListener(cancelListener);
		customProgressDialog.setCanceledOnTouchOutside(false);
		// A context that is not an Activity always gets a show attempt, while a finishing Activity
		// skips it. Either way the dialog is returned, possibly not showing, and an exception from
		// show is printed rather than thrown.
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
		ImageView img = (ImageView)findViewById(R.id.icon);
		if(img != null){
			// Clearing first makes a re-attached dialog restart the rotation from its beginning.
			img.clearAnimation();
			img.startAnimation(anim);
		}

		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		ImageView img = (ImageView)findViewById(R.id.icon);
		// Reset and cancel stop the shared animation, so it does not keep running after the window
		// goes away.
		anim.reset();
		anim.cancel();
		if(img != null){
			img.clearAnimation();
		}

		super.onDetachedFromWindow();
	}

	/**  
	 * @Title: setMessage  
	 * @Description: 设置消息内容  
	 * @param strMessage
	 * @return NWProgressDialog    
	 */  
	public NWProgressDialog setMessage(CharSequence strMessage) {
		// Returns this so calls can be chained. If the current content has no hint view, the
		// message is dropped.
		TextView tvMsg = (TextView) findViewById(R.id.hint);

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

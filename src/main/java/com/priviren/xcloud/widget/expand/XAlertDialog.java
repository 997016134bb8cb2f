/*
 * A custom alert dialog whose Builder collects a title, message, buttons, list items, edit mode or
 * a custom view. create inflates one dialog layout and fills or hides its parts to match. The
 * dialog's own methods then reach into that layout by id for the buttons, the edit box and the
 * message. Button and item clicks call the given listener with the dialog and a which value, then
 * dismiss unless auto-dismiss is off. A touch outside never closes it.
 */
package com.priviren.xcloud.widget.expand;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.priviren.xcloud.R;

/**  
 * @ClassName: XAlertDialog  
 * @Description: 对话框  
 *   
 */ 
public class XAlertDialog extends Dialog implements DialogInterface {

	public XAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public XAlertDialog(Context context) {
		super(context);
	}

	/**
	 *  @Title: getButton
	 *  @Description: 根据按钮类型获取对应按钮
	 *  @param whichButton BUTTON_NEGATIVE 或 BUTTON_POSITIVE
	 *  @return Button    其他类型返回null 
	 */
	public Button getButton(int whichButton) {
		// Returns null for BUTTON_NEUTRAL or any other value, and also when the current content
		// lacks the matching view.
		Button resultButton = null;
		switch (whichButton) {
		case BUTTON_NEGATIVE:
                resultButton = (Button) findViewById(R.id.negativeButton);
			break;
		case BUTTON_POSITIVE:
                resultButton = (Button) findViewById(R.id.positiveButton);
			break;
		default:
			break;
		}
		return resultButton;
	}
	
	/**
	 *  @Title: getEditText
	 *  @Description: 获取编辑框
	 *  @return EditText 
	 */
	public EditText getEditText() {
		// The edit box exists in the Builder's layout whether or not edit mode is on; create only
		// makes it visible in edit mode.
		return (EditText) findViewById(R.id.editText);
	}
	
	/**  
	 * @Title: setMessage  
	 * @Description: 设置消息  
	 * @param resource
	 */  
	public void setMessage(int resource) {
		setMessage(getContext().getString(resource));
	}
	
	/**  
	 * @Title: setMessage  
	 * @Description: 设置消息  
	 * @param message
	 */  
	public void setMessage(CharSequence message) {
		// Relies on the message view existing in the content, as it does in the Builder's layout.
		// Text set here stays unseen when create hid that view for a list or edit mode.
		TextView messageText = ((TextView)findViewById(R.id.message));
		messageText.setText(message);
	}

    @Override
    public void show() {
        super.show();
    }

	/**  
	 * @ClassName: Builder  
	 * @Description: 对话框构建器  
	 *   
	 */  
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String hintText;
		private String positiveButtonText;
		private String negativeButtonText;
		/**
		 * Button listeners receive the dialog together with BUTTON_POSITIVE or BUTTON_NEGATIVE.
		 */
		OnClickListener positiveButtonClickListener, negativeButtonClickListener;
		private boolean editMode = false;
		private View contentView;
		
		/**
		 * The item listener receives the dialog and the position of the tapped item.
		 */
		OnClickListener onItemClickListener;
		private CharSequence[] items;
		/** 是否点击按钮后自动关闭 */
		boolean isAutoDismiss = true;
		
		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}
		
		public Builder setEditMode() {
			editMode = true;
			return this;
		}

		public Builder setEditMode(String hintText) {
			editMode = true;
			this.hintText = hintText;
			return this;
		}

		/**  
		* @Title: isAutoDismiss  
		* @Description: 是否自动关闭  
		* @return boolean    
		*/  
		public boolean isAutoDismiss() {
			return isAutoDismiss;
		}
		
		/**  
		* @Title: setAutoDismiss  
		* @Description: 设置自动关闭  
		* @param isAutoDismiss 
		* @return Builder    
		*/  
		public Builder setAutoDismiss(boolean isAutoDismiss) {
			this.isAutoDismiss = isAutoDismiss;
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 * 
		 * @param positiveButtonText
		 * @return this builder
		 */
		public Builder setPositiveButton(int positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setItems(CharSequence[] items, OnClickListener onClickListener) {
			this.items = items;
			onItemClickListener = onClickListener;
			return this;
		}

		public XAlertDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final XAlertDialog dialog = new XAlertDialog(context, R.style.DialogCustom);
			
			View layout = inflater.inflate(R.layout.dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// If adjusting the window attributes fails, the error is printed and the window keeps
			// its default width.
			try {
				DisplayMetrics d = context.getResources().getDisplayMetrics();
				WindowManager.LayoutParams params = dialog.getWindow()
						.getAttributes();
				params.x = 0;
				params.y = 0;
				// For example, a screen 1080 pixels wide gives a dialog width of 972.
				params.width = (int) (d.widthPixels * 0.9);
				dialog.getWindow().setAttributes(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Only a null title hides the title bar; an empty string still shows it, with no text.
			if (title == null) {
				layout.findViewById(R.id.titleLayout).setVisibility(View.GONE);
			} else {
				((TextView) layout.findViewById(R.id.title)).setText(title);
				layout.findViewById(R.id.titleLayout).setVisibility(View.VISIBLE);
			}
			
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R.id.positiveButton))
						.setText(positiveButtonText);
				
				// When the positive button is the only one, it gets the centered background and
				// loses its horizontal padding. The negative button below is handled the same way.
				if (negativeButtonText == null) {
					Button button = (Button)layout.findViewById(R.id.positiveButton);
					button.setBackgroundResource(R.drawable.dialog_center_btn_bg);
					button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
				}
				// Without a listener the button gets no click handler, so tapping it neither calls
				// anything nor dismisses the dialog.
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(R.id.positiveButton))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// 触发事件
									positiveButtonClickListener.onClick(
											dialog,
											BUTTON_POSITIVE);
									// isAutoDismiss is read from the Builder at click time, so
									// calling setAutoDismiss after create still changes the
									// behavior.
									if (isAutoDismiss) {
										// 关闭
										dialog.dismiss();
									 }
								}
							});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.positiveButton).setVisibility(
						View.GONE);
			}
			// set the cancel button
			if (negativeButtonText != null) {
				((Button) layout.findViewById(R.id.negativeButton))
						.setText(negativeButtonText);
				
				if (positiveButtonText == null) {
					Button button = (Button)layout.findViewById(R.id.negativeButton);
					button.setBackgroundResource(R.drawable.dialog_center_btn_bg);
					button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
				}
				if (negativeButtonClickListener != null) {
					((Button) layout.findViewById(R.id.negativeButton))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									negativeButtonClickListener.onClick(
											dialog,
											BUTTON_NEGATIVE);
									if (isAutoDismiss) {
										// 关闭
										dialog.dismiss();
									}
								}
							});
				}
			} else {
				// if no cancel button just set the visibility to GONE
				layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
			}

			// Only one body is used, in this order of priority: items, then edit mode, then
			// message, then contentView. For example, with both a message and a contentView set,
			// only the message appears.
			if (items != null) {
				((ScrollView) layout.findViewById(R.id.scrollView)).setVisibility(View.GONE);
				ListView itemsContentView = (ListView) layout.findViewById(R.id.items);
				itemsContentView.setVisibility(View.VISIBLE);
				ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(context, R.layout.dialog_listview_item, items);
				itemsContentView.setAdapter(arrayAdapter);
				itemsContentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The listener passed to setItems is the one called here, with the tapped
						// row's position.
						onItemClickListener.onClick(dialog, position);
						if (isAutoDismiss) {
							// 关闭
							dialog.dismiss();
						}
					}
				});
			} else if (editMode){
                ((TextView)layout.findViewById(R.id.message)).setVisibility(View.GONE);
                ((EditText)layout.findViewById(R.id.editText)).setVisibility(View.VISIBLE);
                // A null or empty hint leaves whatever hint the layout already defines.
                if(!TextUtils.isEmpty(hintText)) {
                    ((EditText)layout.findViewById(R.id.editText)).setHint(hintText);
                }
            } else if (message != null) {
                // set the message text
				((TextView) layout.findViewById(R.id.message)).setText(message);
			} else if (contentView != null) {
				// if no message set
				// but set the contentView
				// add the contentView to teh dialog body
				((RelativeLayout) layout.findViewById(R.id.content))
						.removeAllViews();
				((RelativeLayout) layout.findViewById(R.id.content))
						.addView(contentView, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			dialog.setContentView(layout);
			// Back still cancels the dialog; only touches outside it are ignored.
			dialog.setCanceledOnTouchOutside(false);//点击外部不让消失
			return dialog;
		}
	}
}

/*
 * A dialog whose Builder collects a title, a message, two buttons with their listeners, list
 * items, an edit mode, a custom view, a vertical placement and an auto-dismiss flag. create()
 * inflates custom_alert_dialog, places the window at 90% of the screen width with a vertical
 * offset, and shows or hides views according to what was set. The body shows only one of the item
 * list, the edit field, the message or the custom view, in that order of priority. The dialog's
 * own methods look up views in that inflated layout, so they only find them on a dialog returned
 * by create().
 */
package com.priviren.xcloud.widget.expand;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
 * 钩子控制类，修改样式需要修改对应的xml布局样式<br />
 */
public class XCustomAlertDialog extends Dialog implements DialogInterface {
	public XCustomAlertDialog(Context context) {
		super(context);
	}

	/**
	 * create() uses this constructor with R.style.CustomAlertDialog.
	 */
	public XCustomAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * CENTER adds no offset, BOTTOM moves the window down by a quarter of the screen height and
	 * TOP moves it up by the same amount.
	 */
	public enum CUSTOM_GRAVITY{CENTER, BOTTOM, TOP,};
	
	/**
	 * Setters return the builder for chaining; nothing reaches the dialog until create().
	 */
	public static class Builder {
		private Context context;
		private String title;// title
		private String message;// 信息
		private CharSequence[] items;

		private String positiveButtonText; // 肯定按钮文本
		private String negativeButtonText; // 否定按钮文本
		private View contentView;

		/**
		 * The click handlers built in create() read these fields when a click happens, so they are
		 * not copied at create time.
		 */
		DialogInterface.OnClickListener positiveButtonClickListener; // 肯定按钮单击事件响应器
		DialogInterface.OnClickListener negativeButtonClickListener; // 否定按钮单击事件响应器
		DialogInterface.OnClickListener onItemClickListener; // 列表项单击事件响应
		
		/**
		 * Also read at click time; when false, the dialog stays open after a button or item click
		 * and the callback must dismiss it.
		 */
		boolean isAutoDismiss = true;
		
		private CUSTOM_GRAVITY customGravity = CUSTOM_GRAVITY.CENTER;
		private boolean editMode = false;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			// The cast needs the resource text to be a plain String.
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

		/**
		 * 设置dialog内容视图
		 * @param v
		 * @return
		 */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}
		
		/**
		 * 设置对话框显示位置
		 * @param customGravity
		 * @return
		 */
		public Builder setCustomGravity(CUSTOM_GRAVITY customGravity) {
			this.customGravity = customGravity;
			return this;
		}
		
		/**
		 * 设置编辑模式
		 * @return
		 */
		public Builder setEditMode() {
			// There is no setter to turn this off; it only takes effect when no items are set.
			this.editMode = true;
			return this;
		}
		
		public boolean isAutoDismiss() {
			return isAutoDismiss;
		}

		/**
		 * 设置窗口关闭方式<br>
		 * 如果为true将在点击按钮后自动关闭窗口<br>
		 * 否则需要用户手动关闭，适用需要锁定窗口的特殊场景
		 * @param isAutoDismiss true自动关闭，false手动关闭
		 * @return
		 */
		public Builder setAutoDismiss(boolean isAutoDismiss) {
			this.isAutoDismiss = isAutoDismiss;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			// The same cast applies here, and to the other int-resource setters.
			this.positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * The listener receives the clicked position as its which argument.
		 */
		public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener onClickListener) {
			this.items = items;
			this.onItemClickListener = onClickListener;
			return this;
		}
		
		@SuppressWarnings("deprecation")
		public XCustomAlertDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Declared final so that the click handlers below can capture it.
			final XCustomAlertDialog dialog = new XCustomAlertDialog(
					context, R.style.CustomAlertDialog);
			View layout = inflater.inflate(R.layout.custom_alert_dialog,null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// If reading or writing the window attributes fails, the dialog keeps its default size
			// and position.
			try {
				// 替换原等比例布局,保持对话框屏幕比例，在x/y方向的偏移量
				DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取分辨率
				WindowManager.LayoutParams p = dialog.getWindow()
						.getAttributes(); // 获取对话框当前的参数值

				switch (this.customGravity) {
				case BOTTOM:
					p.x = 0;
					// Offset from the window's gravity position; a screen height of 1920 px gives
					// 480 px.
					p.y = (int) (d.heightPixels * 0.25);
					break;
				case TOP:
					p.x = 0;
					p.y = -(int) (d.heightPixels * 0.25);
					break;
				case CENTER:
				default:
					p.x = 0;
					p.y = 0;
					break;
				}
				// For example, a 1080 px wide screen gives a 972 px dialog.
				p.width = (int) (d.widthPixels * 0.9); // 宽度设置为屏幕的0.9
				dialog.getWindow().setAttributes(p); // 设置生效
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Without a title, the whole title bar is removed from the layout.
			if (title == null) {
				layout.findViewById(R.id.custom_dialog_title_bar_layout).setVisibility(View.GONE);
			} else {
				((TextView) layout.findViewById(R.id.custom_dialog_title))
						.setText(title);
				layout.findViewById(R.id.custom_dialog_title_bar_layout).setVisibility(View.VISIBLE);
			}

			// The positive button is the right-hand one; when it is the only button, it gets the
			// single-button background and loses its horizontal padding.
			if (positiveButtonText != null) {
				((Button) layout.findViewById(R.id.custom_dialog_right_button))
						.setText(positiveButtonText);
				if (negativeButtonText == null) {
					Button btn = (Button) layout.findViewById(R.id.custom_dialog_right_button);
					btn.setBackgroundResource(R.drawable.single_button_selector);
					btn.setPadding(0, btn.getPaddingTop(), 0, btn.getPaddingBottom());
				}
				
				// Without a listener, the button is still shown but no click handler is set, so a
				// click neither calls anything nor dismisses.
				if (positiveButtonClickListener != null) {
					((Button) layout.findViewById(R.id.custom_dialog_right_button))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The dialog is dismissed before the callback runs, so the
									// callback sees an already-dismissed dialog.
									if (isAutoDismiss && dialog != null
											&& dialog.isShowing()){
										dialog.dismiss();
									}
									positiveButtonClickListener.onClick(
											dialog, DialogInterface.BUTTON_POSITIVE);
								}
							});
				}
			} else {
				layout.findViewById(R.id.custom_dialog_right_button).setVisibility(View.GONE);
			}

			// Mirrors the positive branch for the left-hand button.
			if (negativeButtonText != null) {
				((Button) layout.findViewById(R.id.custom_dialog_left_button))
						.setText(negativeButtonText);
				
				if (positiveButtonText == null) {
					Button btn = (Button) layout.findViewById(R.id.custom_dialog_left_button);
					btn.setBackgroundResource(R.drawable.single_button_selector);
					btn.setPadding(0, btn.getPaddingTop(), 0, btn.getPaddingBottom());
				}				
				if (negativeButtonClickListener != null) {
					((Button) layout.findViewById(R.id.custom_dialog_left_button))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (isAutoDismiss && dialog != null
											&& dialog.isShowing()) {
										dialog.dismiss();
									}
									negativeButtonClickListener.onClick(
											dialog, DialogInterface.BUTTON_NEGATIVE);
								}
							});
				}
			} else {
				layout.findViewById(R.id.custom_dialog_left_button).setVisibility(View.GONE);
			}

			// Items take priority: when they are set, edit mode, the message and the custom view
			// are all ignored.
			if (items != null) {
				// 隐藏标准Message文本
				((ScrollView) layout.findViewById(R.id.svContent)).setVisibility(View.GONE);				
				// 显示List视图
				ListView lv = ((ListView) layout.findViewById(R.id.custom_dialog_items));
				lv.setVisibility(View.VISIBLE);
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context,
						R.layout.custom_alert_dialog_items, items);	
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (isAutoDismiss && dialog != null
								&& dialog.isShowing()) {
							dialog.dismiss();
						}
						if (onItemClickListener != null) {
							onItemClickListener.onClick(dialog, position);
						}
					}
				}) ;				
			} else if (editMode) {
				// 隐藏标准Message文本
				((TextView)layout.findViewById(R.id.custom_dialog_message)).setVisibility(View.GONE);
				// 显示输入框
				((EditText)layout.findViewById(R.id.custom_dialog_edit)).setVisibility(View.VISIBLE);
			} else if (message != null) {
				((TextView) layout.findViewById(R.id.custom_dialog_message))
						.setText(message);
			} else if (contentView != null) {
				// if no message set
				// add the contentView to the dialog body
				((RelativeLayout) layout.findViewById(R.id.content))
						.setBackgroundDrawable(null);
				((RelativeLayout) layout.findViewById(R.id.content))
						.removeAllViews();
				((RelativeLayout) layout.findViewById(R.id.content)).addView(
						contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			// The dialog cannot be cancelled by a touch outside it; back-key cancelling is not
			// changed here.
			dialog.setContentView(layout);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
	}

	/**
	 * Any value other than BUTTON_NEGATIVE or BUTTON_POSITIVE, such as BUTTON_NEUTRAL, returns
	 * null.
	 */
	public Button getButton(int whichButton) {
		Button targetButton = null;
		switch (whichButton) {
		case DialogInterface.BUTTON_NEGATIVE:
			targetButton = ((Button)findViewById(R.id.custom_dialog_left_button));
			break;
		case DialogInterface.BUTTON_POSITIVE:
			targetButton = ((Button) findViewById(R.id.custom_dialog_right_button));
			break;
		}
		return targetButton;
	}
	
	/**
	 * 获取编辑框实例，仅针对editMode有效
	 * @return
	 */
	public EditText getEditText() {
		// Returns the field even when edit mode was not set, in which case it stays hidden.
		EditText targetEdit = ((EditText)findViewById(R.id.custom_dialog_edit));
		return targetEdit;
	}
	
	/**
	 * Resolves the resource to a string and delegates to the CharSequence overload.
	 */
	public void setMessage(int message) {
		setMessage(getContext().getString(message));
	}
	
	public void setMessage(CharSequence message) {
		TextView tView = ((TextView) findViewById(R.id.custom_dialog_message));
		tView.setText(message) ;
	}

	@Override
	public void show() {
		super.show();
	}
	
}

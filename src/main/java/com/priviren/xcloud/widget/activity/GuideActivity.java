/*
 * Shows the five-page introduction: each page's background is decoded from a drawable, and a row
 * of dots tracks the current page by disabling its dot. The intent action decides how the screen
 * ends. Opened from the welcome screen, OK starts MainActivity and saves that the guide was shown
 * with the current version code, and back needs a second press within 3000 ms to exit. Opened from
 * settings, OK and back just finish. onDestroy recycles the five bitmaps and detaches their
 * drawables.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.interfaces.OnViewChangeListener;
import com.priviren.xcloud.util.ImageUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.VersionUtil;
import com.priviren.xcloud.widget.expand.MyScrollLayout;
import com.priviren.xcloud.widget.expand.XToast;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class GuideActivity extends BaseXCloudActivity implements OnViewChangeListener,
		View.OnClickListener {
	/**
	 * 从{@link WelcomeActivity}进入
	 */
	public static final String FROM_ACTION_WELCOME_ACTIVITY = "1";
	/**
	 * 从{@link SettingActivity}进入
	 */
	public static final String FROM_ACTION_SETTING_ACTIVITY = "2";

	private MyScrollLayout mScrollLayout;
	private LinearLayout pointLLayout; // 顶部提示布局
	private RelativeLayout relguide1;
	private RelativeLayout relguide2;
	private RelativeLayout relguide3;
	private RelativeLayout relguide4;
	private RelativeLayout relguide5;
	private Button okBtn;
	private Bitmap bitmap1;
	private Bitmap bitmap2;
	private Bitmap bitmap3;
	private Bitmap bitmap4;
	private Bitmap bitmap5;
	private RelativeLayout mainRLayout;

	private ImageView[] imgs; // 顶部小圆点
	private int count; // 顶部小圆点的总数量
	private int currentItem; // 记录当前顶部小圆点的标识

	private String action;

	/**
	 * Counts back presses inside the exit window; it is reset to 0 by a task on exitTimer's
	 * background thread.
	 */
	private int pressBackKeyTimer = 0;
	private Timer exitTimer = new Timer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.guide_layout);
		super.onCreate(savedInstanceState);
		action = getIntent().getAction();
		initView();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initView() {

		mScrollLayout = (MyScrollLayout) findViewById(R.id.scrollLayout);

		relguide1 = (RelativeLayout) mScrollLayout.findViewById(R.id.relguide1);
		relguide2 = (RelativeLayout) mScrollLayout.findViewById(R.id.relguide2);
		relguide3 = (RelativeLayout) mScrollLayout.findViewById(R.id.relguide3);
		relguide4 = (RelativeLayout) mScrollLayout.findViewById(R.id.relguide4);
		relguide5 = (RelativeLayout) mScrollLayout.findViewById(R.id.relguide5);

		okBtn = (Button) findViewById(R.id.okBtn);
		okBtn.setOnClickListener(this);

		BitmapFactory.Options options = new BitmapFactory.Options();

		// From settings, bitmaps are decoded as RGB_565 (2 bytes per pixel) instead of ARGB_8888
		// (4 bytes), which halves their memory at the cost of alpha.
		if (FROM_ACTION_SETTING_ACTIVITY.equals(action)) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		} else {
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		// Sets the hidden inNativeAlloc option by reflection; where the field does not exist, the
		// exception is printed and decoding continues with the other options.
		try {
			Field field = options.getClass().getDeclaredField("inNativeAlloc");
			field.setAccessible(true);
			field.setBoolean(options, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.guide_img1, options);
		Drawable drawable1 = ImageUtil.convertBitmapToDrawable(bitmap1);
		relguide1.setBackgroundDrawable(drawable1);

		bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.guide_img2, options);
		Drawable drawable2 = ImageUtil.convertBitmapToDrawable(bitmap2);
		relguide2.setBackgroundDrawable(drawable2);

		bitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.guide_img3, options);
		Drawable drawable3 = ImageUtil.convertBitmapToDrawable(bitmap3);
		relguide3.setBackgroundDrawable(drawable3);

		bitmap4 = BitmapFactory.decodeResource(getResources(), R.drawable.guide_img4, options);
		Drawable drawable4 = ImageUtil.convertBitmapToDrawable(bitmap4);
		relguide4.setBackgroundDrawable(drawable4);

		bitmap5 = BitmapFactory.decodeResource(getResources(), R.drawable.guide_img5, options);
		Drawable drawable5 = ImageUtil.convertBitmapToDrawable(bitmap5);
		relguide5.setBackgroundDrawable(drawable5);

		pointLLayout = (LinearLayout) findViewById(R.id.pointLLayout);
		mainRLayout = (RelativeLayout) findViewById(R.id.mainRLayout);
		// The dot count comes from the scroll layout, so pointLLayout needs at least that many
		// children, each an ImageView, or the cast or setEnabled fails.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++) {
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}
		currentItem = 0;
		// A disabled dot marks the current page, which starts at 0.
		imgs[currentItem].setEnabled(false);
		mScrollLayout.setOnViewChangeListener(this);

	}

	@Override
	public void OnViewChange(int position, boolean isEnd) {
		setCurrentPoint(position);
	}

	private void setCurrentPoint(int position) {
		// With count 5, positions below 0 or above 4, and the page already marked, are ignored;
		// otherwise the old dot is re-enabled and the new one disabled.
		if (position < 0 || position > count - 1 || currentItem == position) {
			return;
		}
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		currentItem = position;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okBtn:
			// Guide state is saved before finish so the welcome flow can tell it was shown for
			// this version; any action other than the two constants makes OK do nothing.
			if (FROM_ACTION_WELCOME_ACTIVITY.equals(action)) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				Global.getInstance().setShownGuide(true);
				Global.getInstance().setPreVersionCode(VersionUtil.getVersionCode(this));
				Global.getInstance().saveGlobalConfigToPref();
				finish();
			} else if (FROM_ACTION_SETTING_ACTIVITY.equals(action)) {
				finish();
			}

			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Each bitmap is recycled only if it is still live, then the field is cleared.
		if (bitmap1 != null && !bitmap1.isRecycled()) {
			bitmap1.recycle();
			bitmap1 = null;
		}
		if (bitmap2 != null && !bitmap2.isRecycled()) {
			bitmap2.recycle();
			bitmap2 = null;
		}
		if (bitmap3 != null && !bitmap3.isRecycled()) {
			bitmap3.recycle();
			bitmap3 = null;
		}
		if (bitmap4 != null && !bitmap4.isRecycled()) {
			bitmap4.recycle();
			bitmap4 = null;
		}
		if (bitmap5 != null && !bitmap5.isRecycled()) {
			bitmap5.recycle();
			bitmap5 = null;
		}
		// Clearing each background's callback stops the drawable from keeping a reference to its
		// view.
		if (relguide1.getBackground() != null) {
			relguide1.getBackground().setCallback(null);
		}
		if (relguide2.getBackground() != null) {
			relguide2.getBackground().setCallback(null);
		}
		if (relguide3.getBackground() != null) {
			relguide3.getBackground().setCallback(null);
		}
		if (relguide4.getBackground() != null) {
			relguide4.getBackground().setCallback(null);
		}
		if (relguide5.getBackground() != null) {
			relguide5.getBackground().setCallback(null);
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back does nothing for any action other than the two constants.
		if (FROM_ACTION_WELCOME_ACTIVITY.equals(action)) {
			exitSystem();
		} else if (FROM_ACTION_SETTING_ACTIVITY.equals(action)) {
			this.finish();

		}
	}

	private void exitSystem() {
		// The first press shows the exit tip and arms a 3000 ms task that resets the counter; a
		// second press before it fires exits. cancel() stops only that task, so exitTimer can
		// schedule again.
		if (pressBackKeyTimer == 0) {
			XToast.showToast(R.string.global_exit_tip, Toast.LENGTH_SHORT);
			pressBackKeyTimer++;
			exitTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					pressBackKeyTimer = 0;
					cancel();
				}
			}, 3000);
		} else {
			SystemUtil.exitSystem(this, true);
		}
	}
}

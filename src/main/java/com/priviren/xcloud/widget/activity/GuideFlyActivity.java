/*
 * Shows a three-page swipe guide with a row of dots, where the disabled dot marks the current
 * page. The intent's action picks the flow. From the welcome screen, back must be pressed twice to
 * exit, and OK records the guide as shown and opens the main screen. From settings, both back and
 * OK just close. The three background bitmaps are decoded in initView and released in onDestroy.
 */
package com.priviren.xcloud.widget.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.expandwidget.MyScrollLayout;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.interfaces.OnViewChangeListener;
import com.priviren.xcloud.util.ImageUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.VersionUtil;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class GuideFlyActivity extends BaseActivity implements OnViewChangeListener,View.OnClickListener {
    
	/**
	 * Compared with the intent action in initView, onBackPressed and onClick. Any other action
	 * leaves both back and OK with no effect.
	 */
	public static final String FROM_ACTION_WELCOME_ACTIVITY="1";
	public static final String FROM_ACTION_SETTING_ACTIVITY="2";
	
	private String action;
	private MyScrollLayout mScrollLayout;	
	private LinearLayout pointLLayout;
	private ImageView[] imgs;
	private RelativeLayout mainRLayout;
	private int count;
	private int currentItem;
	private Bitmap bitmap1,bitmap2,bitmap3;
	private RelativeLayout relguide1,relguide2,relguide3;
	private Button okBtn;
	
	/**
	 * Counts back presses within the current 3-second window; exitTimer's task resets it to 0.
	 */
	private int pressBackKeyTimer = 0;
	private Timer exitTimer = new Timer();

	/**
	 * The first press shows a tip and arms a 3 s reset, and a second press before the reset exits
	 * the app. For example, presses at 0 s and 2 s exit, while presses at 0 s and 4 s only show
	 * the tip twice.
	 */
	private void exitSystem() {
		if (pressBackKeyTimer == 0) {
			ToastExp.makeText(this, R.string.global_exit_tip,0).show();
			pressBackKeyTimer++;
			exitTimer.schedule(new TimerTask() {
				public void run() {
					pressBackKeyTimer = 0;
					cancel();
				}
			}, 3000);
		} else {
			SystemUtil.exitSystem(this, true);
		}
	}
	
	private void initView() {
		mScrollLayout = (MyScrollLayout) findViewById(R.id.scrollLayout);
		relguide1 = (RelativeLayout) mScrollLayout.findViewById(R.id.relguide1);
		relguide2 = (RelativeLayout) mScrollLayout.findViewById(R.id.relguide2);
		relguide3 = (RelativeLayout) mScrollLayout.findViewById(R.id.relguide3);
		okBtn=(Button) relguide3.findViewById(R.id.okBtn);
		okBtn.setOnClickListener(this);
		
		// 设置背景
		BitmapFactory.Options opt = new BitmapFactory.Options(); 
        if(FROM_ACTION_SETTING_ACTIVITY.equals(action)){
        	// RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, so a 480×800 image takes
        	// 768,000 bytes instead of 1,536,000.
        	opt.inPreferredConfig = Bitmap.Config.RGB_565;   // 从设置页面进入时，少占用内存
        }else{
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}     
        try {
			// inNativeAlloc is set by reflection. Where the field doesn't exist, the exception is
			// printed and decoding goes on with the plain options.
			Field field = opt.getClass().getDeclaredField("inNativeAlloc");
			field.setAccessible(true);
			field.setBoolean(opt, true);
        } catch (Exception e) {
			e.printStackTrace();
        }
		
		bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.guide_img1, opt);
		Drawable drawable1=ImageUtil.convertBitmapToDrawable(bitmap1);
		relguide1.setBackgroundDrawable(drawable1);
		
		bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.guide_img2, opt);
		Drawable drawable2=ImageUtil.convertBitmapToDrawable(bitmap2);
		relguide2.setBackgroundDrawable(drawable2);
		
		bitmap3 = BitmapFactory.decodeResource(getResources(), R.drawable.guide_img3, opt);
		Drawable drawable3=ImageUtil.convertBitmapToDrawable(bitmap3);
		relguide3.setBackgroundDrawable(drawable3);
		
		pointLLayout = (LinearLayout) findViewById(R.id.pointLLayout);
		mainRLayout=(RelativeLayout) findViewById(R.id.mainRLayout);
		// count comes from the scroll layout's pages, so pointLLayout must have at least that many
		// ImageView children.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++) {
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}
		currentItem = 0;
		
		// Page 0 starts as current, so its dot is the one disabled.
		imgs[currentItem].setEnabled(false);
	
		mScrollLayout.setOnViewChangeListener(this);
	}
	
	private void openUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			try {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				ToastExp.makeText(this, R.string.web_view_not_exist_msg,
						0).show();
			}
		}
	}

	/**
	 * Ignores out-of-range positions and the page already current. Otherwise it re-enables the old
	 * dot, disables the new one and records the new page.
	 */
	private void setCurrentPoint(int position) {
		if (position <0 || position > count - 1 || currentItem == position) {
			return;
		}
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		currentItem = position;
	}
	
	@Override
	public void OnViewChange(int view, boolean resume) {
		setCurrentPoint(view);
	}

	@Override
	public void onBackPressed() {
		if (FROM_ACTION_WELCOME_ACTIVITY.equals(action)) {
			exitSystem();
		} else if (FROM_ACTION_SETTING_ACTIVITY.equals(action)) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okBtn: {
			if(FROM_ACTION_WELCOME_ACTIVITY.equals(action)){
				ToastExp.makeText(this, R.string.sys_init_tip,0).show();
				startActivity(new Intent(GuideFlyActivity.this, MainActivityNew.class));
				Global.getInstance().setShownGuide(true);
				// Stores the current version code along with the guide flag, and saves both to
				// preferences before finishing.
				Global.getInstance().setPreVersionCode(VersionUtil.getVersionCode(this));
				Global.getInstance().saveGlobalConfigToPref();
				finish();
			}else if(FROM_ACTION_SETTING_ACTIVITY.equals(action)){
				finish();
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.guide_layout);
		super.onCreate(savedInstanceState);
		
		action = getIntent().getAction();
		initView();	
	}
	
	@Override
	protected void onDestroy() {
		// Each bitmap is recycled and set to null; the isRecycled check keeps a second pass from
		// recycling it again.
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
		
		// The background drawables drop their callback so they no longer hold a reference to the
		// views.
		if (relguide1.getBackground() != null) {
			relguide1.getBackground().setCallback(null);
		}
		
		if (relguide2.getBackground() != null) {
			relguide2.getBackground().setCallback(null);
		}
		
		if(relguide3.getBackground() != null) {
			relguide3.getBackground().setCallback(null);
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only delegates; back handling lives in onBackPressed.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}

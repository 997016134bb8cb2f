/*
 * Runs a five-page swipeable guide. Each page's background is decoded from a drawable, and a row
 * of dot indicators follows the page shown. The intent action records who opened the screen. From
 * the welcome flow, the OK button logs in as tourist and opens MainActivity, and back needs two
 * presses within three seconds to exit. From settings, OK and back both just close the screen. The
 * more button opens a help page chosen by system language. onCreate reads the action and language
 * before initView, because onClick and onBackPressed depend on them, and onDestroy recycles the
 * five decoded bitmaps.
 */
package com.priviren.xcloud.activity;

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
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.interfaces.OnViewChangeListener;
import com.priviren.xcloud.type.Language;
import com.priviren.xcloud.util.ConnectionUtil;
import com.priviren.xcloud.util.ImageUtil;
import com.priviren.xcloud.util.SystemUtil;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class GuideFlyActivity extends BaseActivity implements OnViewChangeListener, View.OnClickListener {
	/**
	 * These values are compared with getAction() in onClick and onBackPressed; any other action
	 * leaves both the OK button and the back key without effect.
	 */
	public static final String FROM_ACTION_WELCOME_ACTIVITY = "1";
	public static final String FROM_ACTION_SETTING_ACTIVITY = "2";
	private String action;
	private MyScrollLayout mScrollLayout;
	private LinearLayout pointLLayout;
	private RelativeLayout relguide1;
	private RelativeLayout relguide2;
	private RelativeLayout relguide3;
	private RelativeLayout relguide4;
	private RelativeLayout relguide5;
	private RelativeLayout mainRLayout;
	private Button moreBtn;
	private Button okBtn;
	private ImageView[] imgs;
	// 记录当前选中位置
	private int currentItem;
	/**
	 * Number of guide pages, taken from the scroll layout's children; it also sizes imgs.
	 */
	private int count;
	private Language language;
	private Bitmap bitmap1, bitmap2, bitmap3, bitmap4, bitmap5;
	/**
	 * Back presses counted inside the three-second exit window; 0 means the next press only shows
	 * the tip.
	 */
	private int pressBackKeyTimer = 0;
	private Timer exitTimer = new Timer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.guide_layout);
		super.onCreate(savedInstanceState);
		action = getIntent().getAction();
		// Language.EN is passed as the fallback; onClick's language switch picks the help page
		// from this value.
		language = SystemUtil.getSystemLanguage(Language.EN);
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

		moreBtn = (Button) mScrollLayout.findViewById(R.id.moreBtn);
		okBtn = (Button) mScrollLayout.findViewById(R.id.okBtn);

		// One options object is shared by all five decodes, so the reflected flag set below
		// applies to each of them.
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			// Sets the hidden boolean field of this name through reflection; where the platform
			// has no such field, the exception is printed and decoding goes on with default
			// options.
			Field f = options.getClass().getDeclaredField("inNativeAlloc");
			f.setAccessible(true);
			f.setBoolean(options, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The bitmaps are kept in fields, not only wrapped in drawables, so onDestroy can recycle
		// them.
		bitmap1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.guide_img1, options);
		Drawable drawable1 = ImageUtil.convertBitmapToDrawable(bitmap1);
		relguide1.setBackgroundDrawable(drawable1);
		bitmap2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.guide_img2, options);
		Drawable drawable2 = ImageUtil.convertBitmapToDrawable(bitmap2);
		relguide2.setBackgroundDrawable(drawable2);
		bitmap3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.guide_img3, options);
		Drawable drawable3 = ImageUtil.convertBitmapToDrawable(bitmap3);
		relguide3.setBackgroundDrawable(drawable3);
		bitmap4 = BitmapFactory.decodeResource(this.getResources(), R.drawable.guide_img4, options);
		Drawable drawable4 = ImageUtil.convertBitmapToDrawable(bitmap4);
		relguide4.setBackgroundDrawable(drawable4);
		bitmap5 = BitmapFactory.decodeResource(this.getResources(), R.drawable.guide_img5, options);
		Drawable drawable5 = ImageUtil.convertBitmapToDrawable(bitmap5);
		relguide5.setBackgroundDrawable(drawable5);
		moreBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);

		pointLLayout = (LinearLayout) findViewById(R.id.pointLLayout);
		mainRLayout = (RelativeLayout) findViewById(R.id.mainRLayout);

		// Each page's dot is the pointLLayout child at the same index, so that layout needs at
		// least count ImageView children, and count must be at least one for imgs[0] below.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++) {
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setTag(Integer.valueOf(i));
		}

		currentItem = 0;
		// A disabled dot marks the current page; all the others stay enabled.
		imgs[currentItem].setEnabled(false);

		mScrollLayout.setOnViewChangeListener(this);

	}

	public void OnViewChange(int position, boolean isEnd) {
		setCurrentPoint(position);
		if (count == position + 1) {
		}
	}

	/**
	 * Moves the marker dot: with currentItem 0 and position 2, dot 0 is re-enabled, dot 2 is
	 * disabled and currentItem becomes 2. Positions outside 0..count-1, or equal to the current
	 * one, are ignored.
	 */
	private void setCurrentPoint(int position) {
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.moreBtn:
			// ZH, EN and TW each map to their own help page; any other language falls back to the
			// English page.
			switch (language) {
			case ZH:
				openUrl("http://www.product-help.example/faq_cn.html");
				break;
			case EN:
				openUrl("http://www.product-help.example/faq_en.html");
				break;
			case TW:
				openUrl("http://www.product-help.example/faq_tw.html");
				break;
			default:
				openUrl("http://www.product-help.example/faq_en.html");
				break;
			}
			break;
		case R.id.okBtn:
			// Welcome flow: tourist login, then MainActivity replaces this screen, since finish
			// removes the guide from the back stack.
			if (FROM_ACTION_WELCOME_ACTIVITY.equals(action)) {
				ConnectionUtil.touristLogin(this);
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			} else if (FROM_ACTION_SETTING_ACTIVITY.equals(action)) {
				finish();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each bitmap is recycled only if still live, then nulled so a later pass skips it.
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
		System.gc();
	}

	@Override
	public void onBackPressed() {
		if (FROM_ACTION_WELCOME_ACTIVITY.equals(action)) {
			exitSystem();
		} else if (FROM_ACTION_SETTING_ACTIVITY.equals(action)) {
			finish();
		}
	}

	/**
	 * 退出程序
	 */
	private void exitSystem() {
		// The first press shows the exit tip and opens a 3000 ms window; a second press inside it
		// exits. Presses at 0 ms and 1500 ms exit, while presses at 0 ms and 4000 ms show the tip
		// twice.
		if (pressBackKeyTimer == 0) {
			Toast.makeText(this, R.string.global_exit_tip, Toast.LENGTH_SHORT).show();
			pressBackKeyTimer++;
			exitTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Runs on the timer's thread; resetting the count closes the window, and
					// cancel drops this one-shot task from the timer.
					pressBackKeyTimer = 0;
					cancel();
				}
			}, 3000);
		} else {
			SystemUtil.exitSystem(GuideFlyActivity.this);
		}
	}

	private void openUrl(String url) {
		// An empty URL is ignored; when no app handles ACTION_VIEW, the exception is caught and a
		// toast shown instead.
		if (!TextUtils.isEmpty(url)) {
			try {
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.web_view_not_exist_msg, Toast.LENGTH_SHORT).show();
			}

		}
	}
}

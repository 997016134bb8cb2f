package com.priviren.xcloud.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.global.Global;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.SystemUtil;
import com.flurry.android.FlurryAgent;

import java.util.LinkedList;
import java.util.List;

/**
 * base class of the app's activities: shared top bar views,
 * saved global state and the list of open activities
 */
public class BaseActivity extends Activity {

	/**
	 * One handler shared by all activities, created by the first activity to reach onCreate.
	 */
	public static Handler mHandler;
	private static final String KEY_SAVE_SETTING = "keySaveSetting";
	private static final String KEY_SAVE_USER = "keySaveUser";
	private static final String KEY_SAVE_NETWORK_TYPE = "keySaveNetworkType";
	private static final String KEY_SAVE_TOURIST = "keySaveTourist";
	private static Activity curActivity;
	protected TextView topTitleTxv;
	//activity normal data 
	private static boolean isRunningNormal = false;
	public static boolean isRunningNormal(){
		return isRunningNormal;
	}

	public static void setRunningNormal(boolean isRunningNormal) {
		BaseActivity.isRunningNormal = isRunningNormal;
	}

	//top bar buttons
	protected Button topRightBtn, goBackBtn;
	//statistics activity linkList
	private static List<Activity> activityList = new LinkedList<Activity>();
	//use top layout for activity
	protected RelativeLayout topBarLayout; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//create a global handler
		if (mHandler == null) {
			// onCreate already runs on the UI thread, so this runs at once and the handler is
			// bound to the main looper.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mHandler = new Handler();
				}
			});
		}
		
		Global.setContext(this);
		resources = getResources();
		
		// Restores the global state stored by onSaveInstanceState, so the keys must match there. A
		// missing tourist flag counts as tourist, and a missing network type reads as 0.
		if (savedInstanceState != null) {
			Setting setting = (Setting) savedInstanceState.getSerializable(KEY_SAVE_SETTING);
			User user = (User) savedInstanceState.getSerializable(KEY_SAVE_USER);
			int networkTypeValue = savedInstanceState.getInt(KEY_SAVE_NETWORK_TYPE);
			boolean isTurist = savedInstanceState.getBoolean(KEY_SAVE_TOURIST, true);
			Global.getInstance().setSetting(setting);
			Global.getInstance().setUser(user);
			Global.getInstance().setNetworkType(NetworkType.getNetworkTypeByValue(networkTypeValue));
			Global.getInstance().setTourist(isTurist);
		}
		// The views are looked up here, so subclasses call setContentView before super.onCreate.
		initViews();
		addActivity(this);
	}
	
	private void initViews(){
		goBackBtn = (Button) findViewById(R.id.goBackBtn);
		topRightBtn = (Button) findViewById(R.id.topRightBtn);
		topTitleTxv = (TextView) findViewById(R.id.topTitleTxv);
		topBarLayout = (RelativeLayout) findViewById(R.id.topLayOut);
		if(goBackBtn != null){
			goBackBtn.setOnClickListener(onClickListener);
		}
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.goBackBtn:
				onBackPressed();
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A clone of the setting is stored rather than the live object.
		outState.putSerializable(KEY_SAVE_SETTING, Global.getInstance()
				.getSettingClone());
		outState.putSerializable(KEY_SAVE_USER, Global.getInstance().getUser());
		outState.putInt(KEY_SAVE_NETWORK_TYPE, Global.getInstance()
				.getNetworkType().getValue());
		outState.putBoolean(KEY_SAVE_TOURIST, Global.getInstance().isTourist());
	}

	@Override
	protected void onDestroy() {
		removeActivity(this);
		super.onDestroy();
	}

	/**
	 * close any activity in current activity list
	 */
	public static void exitAllAcitivty() {
		// Finishes every open activity still running, then marks the app as not running for
		// broadcasts.
		synchronized (activityList) {
			for (Activity activity : activityList) {
				if (activity != null && !activity.isFinishing()) {
					activity.finish();
				}
			}
		}
		
		Global.getInstance().setRunningForBroadcast(false);
	}
	
	protected static synchronized void addActivity(Activity activity){
		// Each activity is kept at most once; onDestroy removes it again.
		if(activity != null && !activityList.contains(activity)){
			activityList.add(activity);
		}
	}
	
	protected static synchronized void removeActivity(Activity activity){
		if (activity != null && activityList.contains(activity)) {
			activityList.remove(activity);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag starts false, so setRunningNormal(true) must be called before the first resume
		// or the app exits here.
		if(!isRunningNormal){
			SystemUtil.exitSystem(this);
			Log.d("xCloud", "在调用本地方法时出现严重问题，退出程序");
		}
		Global.getInstance().setRunningForBroadcast(true);
		// Holds the most recently resumed activity.
		curActivity = this;
		// The analytics session starts on resume and ends on stop.
		FlurryAgent.onStartSession(this, FLURRY_KEY);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	public static Activity getCurActivity(){
		return curActivity;
	}
	
	private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	protected Resources resources;
	
}

/*
 * Base for the app's activities. In onCreate it makes a shared main-thread Handler and restores
 * the Global settings, user, network type and tourist flag saved by onSaveInstanceState. It then
 * finds the common top bar views and adds the activity to the list held by Global, which onDestroy
 * removes it from again. The static exitAllAcitivty variants finish activities from that list,
 * either all of them or filtered by class. onResume quits the app unless the static running flag
 * is set, records the current activity and starts a FlurryAgent session that onStop ends;
 * subclasses must set their layout before calling onCreate.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.util.SystemUtil;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * base class of the app's activities: shared top bar views,
 * saved global state and the list of open activities
 */
public class BaseActivity extends Activity {

	/**
	 * Created by the first activity to run onCreate and shared by all of them afterwards.
	 */
	public static Handler mHandler;
	private static final String KEY_SAVE_SETTING = "keySaveSetting";
	private static final String KEY_SAVE_USER = "keySaveUser";
	private static final String KEY_SAVE_NETWORK_TYPE = "keySaveNetworkType";
	private static final String KEY_SAVE_TOURIST = "keySaveTourist";
	/**
	 * Set on every onResume and never cleared here, so getCurActivity returns the most recently
	 * resumed activity.
	 */
	private static Activity curActivity;
	protected TextView topTitleTxv;
	//edit menu of the top bar: left and right tab
	protected View editMenuLayout, leftMenuLayout, rightMenuLayout;
	protected TextView leftMenuTxv, rightMenuTxv;
	protected Global global = Global.getInstance();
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
	//use top layout for activity
	protected RelativeLayout topBarLayout; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//create a global handler
		if (mHandler == null) {
			// onCreate runs on the main thread, so runOnUiThread executes this at once and the
			// Handler binds to the main looper.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mHandler = new Handler();
				}
			});
		}
		
		Global.setContext(this);
		resources = getResources();
		
		// Restores Global state when the activity is recreated; the tourist flag defaults to true
		// if it was not saved.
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
		initViews();
		addActivity(this);
	}
	
	private void initViews(){
		// Newer layouts use an ImageButton for these ids, so each view is taken only when it has
		// the type of the field.
		View view = findViewById(R.id.goBackBtn);
		goBackBtn = view instanceof Button ? (Button) view : null;
		view = findViewById(R.id.topRightBtn);
		topRightBtn = view instanceof Button ? (Button) view : null;
		view = findViewById(R.id.topTitleTxv);
		topTitleTxv = view instanceof TextView ? (TextView) view : null;
		view = findViewById(R.id.topLayOut);
		topBarLayout = view instanceof RelativeLayout ? (RelativeLayout) view : null;
		// These are kept as plain View, so no type check is needed.
		editMenuLayout = findViewById(R.id.editMenuLayout);
		leftMenuLayout = findViewById(R.id.leftMenuLayout);
		rightMenuLayout = findViewById(R.id.rightMenuLayout);
		view = findViewById(R.id.leftMenuTxv);
		leftMenuTxv = view instanceof TextView ? (TextView) view : null;
		view = findViewById(R.id.rightMenuTxv);
		rightMenuTxv = view instanceof TextView ? (TextView) view : null;
		// Subclasses may replace this listener with their own; AlbumsActivity does.
		if(goBackBtn != null){
			goBackBtn.setOnClickListener(onClickListener);
		}
	}

	/**
	 * select the left (true) or the right (false) menu of the top bar
	 */
	protected void showLeftMenu(boolean isLeft) {
		if (leftMenuLayout != null) {
			leftMenuLayout.setSelected(isLeft);
		}
		if (leftMenuTxv != null) {
			leftMenuTxv.setSelected(isLeft);
		}
		if (rightMenuLayout != null) {
			rightMenuLayout.setSelected(!isLeft);
		}
		if (rightMenuTxv != null) {
			rightMenuTxv.setSelected(!isLeft);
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
		// Saves a clone of the settings and stores the network type as its int value, which
		// onCreate maps back with NetworkType.getNetworkTypeByValue.
		outState.putSerializable(KEY_SAVE_SETTING, Global.getInstance()
				.getSettingClone());
		outState.putSerializable(KEY_SAVE_USER, Global.getInstance().getUser());
		outState.putInt(KEY_SAVE_NETWORK_TYPE, Global.getInstance()
				.getNetworkType().getValue());
		outState.putBoolean(KEY_SAVE_TOURIST, Global.getInstance().isTourist());
	}

	@Override
	protected void onDestroy() {
		// Removed from the list so the exit helpers no longer see this activity.
		removeActivity(this);
		super.onDestroy();
	}

	/**
	 * close any activity in current activity list
	 */
	public static void exitAllAcitivty() {
		List<Activity> activityList = getActivityList();
		synchronized (activityList) {
			// Loops over a copy so that changes to the list, such as removeActivity when an
			// activity is destroyed, cannot disturb the loop.
			for (Activity activity : new ArrayList<Activity>(activityList)) {
				if (activity != null && !activity.isFinishing()) {
					activity.finish();
				}
			}
		}
		
		// Marks the app as not running for broadcasts; the next onResume sets the flag back to
		// true.
		Global.getInstance().setRunningForBroadcast(false);
	}

	/**
	 * close every activity in the list except those of the given classes
	 */
	public static void exitAllAcitivty(Class<?>... exceptClasses) {
		List<Class<?>> exceptList = Arrays.asList(exceptClasses);
		List<Activity> activityList = getActivityList();
		synchronized (activityList) {
			for (Activity activity : new ArrayList<Activity>(activityList)) {
				// Only the exact classes listed are kept; subclasses of them are still finished,
				// since contains compares classes by equality.
				if (activity != null && !activity.isFinishing()
						&& !exceptList.contains(activity.getClass())) {
					activity.finish();
				}
			}
		}
	}

	/**
	 * close every activity of the given classes except exceptActivity
	 */
	public static void exitAllAcitivty(Activity exceptActivity, Class<?>... classes) {
		List<Class<?>> classList = Arrays.asList(classes);
		List<Activity> activityList = getActivityList();
		synchronized (activityList) {
			for (Activity activity : new ArrayList<Activity>(activityList)) {
				// exceptActivity is compared by identity, so other instances of its class are
				// still finished when that class is listed.
				if (activity != null && activity != exceptActivity && !activity.isFinishing()
						&& classList.contains(activity.getClass())) {
					activity.finish();
				}
			}
		}
	}

	private static List<Activity> getActivityList() {
		return Global.getInstance().getActivityList();
	}
	
	/**
	 * Synchronized on the class; null and already listed activities are ignored.
	 */
	protected static synchronized void addActivity(Activity activity){
		List<Activity> activityList = getActivityList();
		if(activity != null && !activityList.contains(activity)){
			activityList.add(activity);
		}
	}
	
	protected static synchronized void removeActivity(Activity activity){
		List<Activity> activityList = getActivityList();
		if (activity != null && activityList.contains(activity)) {
			activityList.remove(activity);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!isRunningNormal){
			// Without the running flag the whole app is exited instead of resuming this screen.
			SystemUtil.exitSystem(this);
			Log.d("xCloud", "在调用本地方法时出现严重问题，退出程序");
		}
		Global.getInstance().setRunningForBroadcast(true);
		curActivity = this;
		Global.getInstance().setCurActivity(this);
		// Opens the analytics session that onStop closes.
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
	
	/**
	 * Key passed to FlurryAgent when a session starts.
	 */
	private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	/**
	 * Assigned in onCreate from getResources().
	 */
	protected Resources resources;
	
}

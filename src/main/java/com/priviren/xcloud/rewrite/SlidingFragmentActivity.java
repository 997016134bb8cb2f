/*
 * Gives a support FragmentActivity the app-wide state held in Global and wraps its content in a
 * SlidingMenu. onCreate restores Global's setting, user, network type and tourist flag from a
 * saved bundle, adds the activity to Global's activity list and registers it for device and
 * storage events; onDestroy removes both. Every setContentView overload ends in the three-argument
 * one, which detaches the menu, installs the view and attaches the menu around it again. Back can
 * close an open menu first.
 */
package com.priviren.xcloud.rewrite;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.domain.Setting;
import com.priviren.xcloud.domain.User;
import com.priviren.xcloud.interfaces.OnDeviceConnectChangedListener;
import com.priviren.xcloud.interfaces.OnRemoteStorageMountStatusListener;
import com.priviren.xcloud.thirdparty.slidingmenu.lib.SlidingMenu;
import com.priviren.xcloud.type.NetworkType;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.widget.activity.BaseActivity;
import com.priviren.xcloud.widget.activity.BaseXCloudActivity;

import java.util.List;

/**
 * 带侧滑菜单的FragmentActivity基类<br>
 * Does for a FragmentActivity with a sliding menu what BaseActivity and BaseXCloudActivity do for
 * the other screens: the shared Global, handler and list of open activities, the saved global
 * state, and the reactions to device connection and remote storage changes. setContentView puts
 * the layout into the content layer of the SlidingMenu; setBehindContentView fills the menu.
 */
public class SlidingFragmentActivity extends FragmentActivity implements
		OnDeviceConnectChangedListener, OnRemoteStorageMountStatusListener {
	/**
	 * Bundle keys; restoring only works for state saved under these same names.
	 */
	private static final String KEY_SAVE_SETTING = "keySaveSetting";
	private static final String KEY_SAVE_USER = "keySaveUser";
	private static final String KEY_SAVE_NETWORK_TYPE = "keySaveNetworkType";
	private static final String KEY_SAVE_TOURIST = "keySaveTourist";

	protected Global global = Global.getInstance();
	/**
	 * Posts to the main looper, so anything it runs executes on the UI thread.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Created in onCreate before any setContentView call; attach and detach both rely on it.
	 */
	private SlidingMenu slidingMenu;
	/** 标题栏是否随内容一起滑动 */
	private boolean isSlidingActionBarEnabled = false;
	/** 菜单打开时按返回键是否先关闭菜单 */
	private boolean isOnBackShowContent = true;
	/**
	 * The last view given to setContentView; attachSlidingMenu does nothing while this is null.
	 */
	private View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
		Global.setContext(this);

		// The same keys as BaseActivity, so the state survives whichever screen saved it.
		if (savedInstanceState != null) {
			Setting setting = (Setting) savedInstanceState.getSerializable(KEY_SAVE_SETTING);
			User user = (User) savedInstanceState.getSerializable(KEY_SAVE_USER);
			// getInt gives 0 for a missing key, and that 0 goes to getNetworkTypeByValue
			// unchanged. A missing tourist flag counts as true.
			int networkTypeValue = savedInstanceState.getInt(KEY_SAVE_NETWORK_TYPE);
			boolean isTourist = savedInstanceState.getBoolean(KEY_SAVE_TOURIST, true);
			// getSerializable gives null for a missing entry, so the setting or the user may be
			// set to null here.
			global.setSetting(setting);
			global.setUser(user);
			global.setNetworkType(NetworkType.getNetworkTypeByValue(networkTypeValue));
			global.setTourist(isTourist);
		}

		List<Activity> activityList = global.getActivityList();
		// Locks on the list itself, the same lock onDestroy takes. The contains check keeps the
		// activity from being added twice.
		synchronized (activityList) {
			if (!activityList.contains(this)) {
				activityList.add(this);
			}
		}
		// Paired with the unregister calls in onDestroy, so Global stops calling this activity
		// once it is destroyed.
		global.registerOnRemoteStorageMountStatusListener(this);
		global.registerOnDeviceConnectChangedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		global.setRunningForBroadcast(true);
		global.setCurActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_SAVE_SETTING, global.getSettingClone());
		outState.putSerializable(KEY_SAVE_USER, global.getUser());
		// Calls getValue on Global's network type, so a type must be set whenever state is saved.
		outState.putInt(KEY_SAVE_NETWORK_TYPE, global.getNetworkType().getValue());
		outState.putBoolean(KEY_SAVE_TOURIST, global.isTourist());
	}

	@Override
	protected void onDestroy() {
		// Teardown runs before super.onDestroy, in the reverse order of onCreate.
		global.unregisterOnRemoteStorageMountStatusListener(this);
		global.unregisterOnDeviceConnectChangedListener(this);
		List<Activity> activityList = global.getActivityList();
		synchronized (activityList) {
			activityList.remove(this);
		}
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated with no parent, so the layout params come from the next overload: MATCH_PARENT
		// in both directions.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// The menu comes out first, so the new view replaces the plain content and not the menu
		// that wraps the old view.
		detachSlidingMenu();
		super.setContentView(view, params);
		contentView = view;
		// The content covers the menu, so it needs the window background when it has none.
		if (view.getBackground() == null) {
			// A windowBackground id of 0 means the theme gives none, and the view is left without
			// a background.
			TypedArray array = getTheme().obtainStyledAttributes(
					new int[] { android.R.attr.windowBackground });
			int background = array.getResourceId(0, 0);
			array.recycle();
			if (background != 0) {
				view.setBackgroundResource(background);
			}
		}
		attachSlidingMenu();
	}

	/**
	 * 设置侧滑菜单的布局
	 */
	public void setBehindContentView(int layoutResID) {
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/**
	 * true: the title bar slides with the content; false: only the content slides.
	 */
	public void setSlidingActionBarEnabled(boolean isSlidingActionBarEnabled) {
		// Only a real change rebuilds the layout: the menu is detached under the old mode and
		// attached under the new one, so the right view gets wrapped.
		if (this.isSlidingActionBarEnabled != isSlidingActionBarEnabled) {
			detachSlidingMenu();
			this.isSlidingActionBarEnabled = isSlidingActionBarEnabled;
			attachSlidingMenu();
		}
	}

	/**
	 * 菜单打开时，返回键是否先回到内容界面
	 */
	public void setOnBackShowContent(boolean isOnBackShowContent) {
		this.isOnBackShowContent = isOnBackShowContent;
	}

	/**
	 * Puts the SlidingMenu where the content (or the whole window content with the title bar) was,
	 * and that view into its content layer.
	 */
	private void attachSlidingMenu() {
		// Returns early when no content is set yet or the menu already has a parent, so repeated
		// calls change nothing.
		if (contentView == null || slidingMenu.getParent() != null) {
			return;
		}
		View above;
		ViewGroup parent;
		// Title-bar mode wraps the decor view's first child; otherwise only contentView is
		// wrapped, inside its own parent.
		if (isSlidingActionBarEnabled) {
			parent = (ViewGroup) getWindow().getDecorView();
			above = parent.getChildAt(0);
		} else {
			above = contentView;
			parent = (ViewGroup) above.getParent();
		}
		if (above == null || parent == null) {
			return;
		}
		// Keeping the index and the params gives the menu the exact slot and size the wrapped view
		// had.
		int index = parent.indexOfChild(above);
		ViewGroup.LayoutParams params = above.getLayoutParams();
		parent.removeView(above);
		slidingMenu.setContent(above);
		parent.addView(slidingMenu, index, params);
	}

	/** Undoes attachSlidingMenu: the content goes back where the SlidingMenu is. */
	private void detachSlidingMenu() {
		ViewGroup parent = (ViewGroup) slidingMenu.getParent();
		if (parent == null) {
			return;
		}
		View above = slidingMenu.getContent();
		int index = parent.indexOfChild(slidingMenu);
		ViewGroup.LayoutParams params = slidingMenu.getLayoutParams();
		parent.removeView(slidingMenu);
		// The content is first taken out of the menu's layer, because a view that still has a
		// parent cannot be added elsewhere.
		if (above != null) {
			((ViewGroup) above.getParent()).removeView(above);
			parent.addView(above, index, params);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the option on, Back on an open menu slides it shut with animation and consumes the
		// key. Any other key or state takes the default path.
		if (keyCode == KeyEvent.KEYCODE_BACK && isOnBackShowContent && slidingMenu.isMenuShowing()) {
			slidingMenu.showContent(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 关闭列表中除exceptClasses以外的所有Activity
	 */
	public static void exitAllAcitivty(Class<?>... exceptClasses) {
		BaseActivity.exitAllAcitivty(exceptClasses);
	}

	/**
	 * 关闭列表中属于classes的Activity，exceptActivity除外
	 */
	public static void exitAllAcitivty(Activity exceptActivity, Class<?>... classes) {
		BaseActivity.exitAllAcitivty(exceptActivity, classes);
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		// As in BaseXCloudActivity: a fresh authenticated connection to a device that does not
		// sync photos yet, on the current screen, offers to turn the sync on.
		BaseXCloudActivity.offerPhotoSync(this, mHandler, curConnectedDevice, isReconnect);
	}

	/**
	 * Left empty, so a disconnect shows nothing on this screen.
	 */
	@Override
	public void onDeviceDisconnect() {
	}

	@Override
	public void onRemoteStorageMountStatusChanged(RemoteStorageMountStatus preStatus,
			RemoteStorageMountStatus curStatus) {
		// As in BaseXCloudActivity: removed storage is reported with a dialog, mounted storage
		// with a toast; the first check after connecting reports nothing.
		BaseXCloudActivity.showRemoteStorageMountStatus(this, preStatus, curStatus, null);
	}
}

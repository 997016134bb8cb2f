/*
 * Runs a two-page transfer screen: page 0 holds the local entries (video, photo, music, file) and
 * page 1 holds the remote entries. Swiping the pager and checking the two radio buttons both route
 * through showLocal/showRemote, which keep isShowLocal, the pager position and the checked button
 * in step. The isConnect flag, copied from global in refreshMainUI, gates the remote page:
 * showRemote falls back to showLocal while disconnected, and swiping is locked then. Connect,
 * disconnect and mount-status callbacks re-run refreshMainUI or refreshRemoteStorageUI on the UI
 * thread to update these panels.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.type.RemoteStorageMountStatus;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.widget.adapter.ViewPagerAdapter;
import com.priviren.xcloud.widget.expand.XViewPager;

import java.util.ArrayList;
import java.util.List;

public class FileTransferActivity extends BaseXCloudActivity implements View.OnClickListener {
	/**
	 * Intent extra read by refreshMainUI: "showRemote" opens on the remote page, while
	 * "showLocal", any other value or no extra at all opens on the local page.
	 */
	public final static String EXTRA_SHOW = "show";
	public final static String EXTRA_VALUE_SHOW_LOCAL = "showLocal";
	public final static String EXTRA_VALUE_SHOW_REMOTE = "showRemote";
	/**
	 * Pager positions; they match the order in which initViews adds the local and remote views to
	 * the adapter.
	 */
	public final static int LOCAL_INDEX = 0;
	public final static int REMOTE_INDEX = 1;
	private RelativeLayout goConnectLayout;
	private LinearLayout localVideoLayout; // 本地的视频文件夹的面板
	private LinearLayout localPhotoLayout; // 本地的相册文件夹面板
	private LinearLayout localMusicLayout; // 本地的音乐文件夹的面板
	private LinearLayout localFileLayout;
	private LinearLayout remoteXCloudLayout; // 远程的公有云文件夹的面板
	private LinearLayout remoteCustomLayout;

	private RadioButton localRadioButton; // 本地
	private RadioButton remoteRadioButton; // 远程

	private XViewPager viewPager;
	private ViewPagerAdapter viewPagerAdapter;

	private LinearLayout switchMenuLayout;

	/**
	 * 是否是连接状态
	 */
	private boolean isConnect = false;

	/**
	 * 是否显示的是本地Fragment
	 */
	private volatile boolean isShowLocal = false;

	/**
	 * RadioButton的监听器
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Buttons pass false so showLocal/showRemote move the pager themselves; events with
			// isChecked false are ignored, since checking one button unchecks the other and would
			// otherwise trigger a second switch.
			switch (buttonView.getId()) {
			case R.id.transmissionManagerUploadRadioBtn:
				if (isChecked) {
					showLocal(false);
				}
				break;
			case R.id.transmissionManagerDownloadRadioBtn:
				if (isChecked) {
					showRemote(false);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * ViewPager的监听器
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// The swipe has already moved the pager, so true is passed and only the radio buttons
			// get synced; the isShowLocal checks skip the call when the selected page already
			// matches the current state.
			switch (position) {
			case LOCAL_INDEX:
				if (!isShowLocal) {
					showLocal(true);
				}
				break;
			case REMOTE_INDEX:
				if (isShowLocal) {
					showRemote(true);
				}
				break;
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Re-evaluated each time scrolling settles, so a disconnected pager stays locked and
			// the user cannot swipe over to the remote page.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				if (!isConnect) {
					// 在未连接状态禁止向右滚动
					viewPager.setScrollable(false);
				} else {
					viewPager.setScrollable(true);
				}
			}
		}
	};
	private LinearLayout remoteCustomLine;
	/**
	 * 远程文件传输面板
	 */
	private LinearLayout remoteTransferLayout;
	/**
	 * 远程文件未挂载
	 */
	private RelativeLayout remoteStorageNotMountLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate runs, and initViews comes after it because it
		// uses topTitleTxv from the base class.
		setContentView(R.layout.file_transfer_activity);
		super.onCreate(savedInstanceState);
		initViews();
		// initViews must run first, because refreshMainUI may check a radio button and relies on
		// the listeners already being attached.
		refreshMainUI(false);
		// 在未连接状态禁止向左滚动
		if (!isConnect) {
			viewPager.setScrollable(false);
		}
		refreshRemoteStorageUI();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		topTitleTxv.setText(R.string.file_transfer_top_bar_title);
		goConnectLayout = (RelativeLayout) findViewById(R.id.goConnectLayout);
		switchMenuLayout = (LinearLayout) findViewById(R.id.switchMenuLayout);
		localRadioButton = (RadioButton) findViewById(R.id.transmissionManagerUploadRadioBtn);
		remoteRadioButton = (RadioButton) findViewById(R.id.transmissionManagerDownloadRadioBtn);
		viewPager = (XViewPager) findViewById(R.id.viewPager);

		// 构建界面
		LayoutInflater inflater = LayoutInflater.from(this);
		View localView = inflater.inflate(R.layout.file_transfer_local_layout, null);
		View remoteView = inflater.inflate(R.layout.file_transfer_remote_layout, null);
		List<View> viewList = new ArrayList<View>();
		viewList.add(localView);
		viewList.add(remoteView);
		// 填充界面
		viewPagerAdapter = new ViewPagerAdapter(viewList);
		viewPager.setAdapter(viewPagerAdapter);
		viewPager.setOnPageChangeListener(onPageChangeListener);

		localVideoLayout = (LinearLayout) localView.findViewById(R.id.localVideoLayout);
		localPhotoLayout = (LinearLayout) localView.findViewById(R.id.localPhotoLayout);
		localMusicLayout = (LinearLayout) localView.findViewById(R.id.localMusicLayout);
		localFileLayout = (LinearLayout) localView.findViewById(R.id.localFileLayout);
		remoteXCloudLayout = (LinearLayout) remoteView.findViewById(R.id.remoteXCloudLayout);
		remoteCustomLayout = (LinearLayout) remoteView.findViewById(R.id.remoteCustomLayout);
		remoteCustomLine = (LinearLayout) remoteView.findViewById(R.id.remoteCustomLine);
		remoteStorageNotMountLayout = (RelativeLayout) remoteView.findViewById(R.id.remoteStorageNotMountLayout);
		remoteTransferLayout = (LinearLayout) remoteView.findViewById(R.id.remoteTransferLayout);
		localRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
		remoteRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);

		goConnectLayout.setOnClickListener(this);
		localVideoLayout.setOnClickListener(this);
		localPhotoLayout.setOnClickListener(this);
		localMusicLayout.setOnClickListener(this);
		localFileLayout.setOnClickListener(this);
		remoteXCloudLayout.setOnClickListener(this);
		remoteCustomLayout.setOnClickListener(this);
	}

	/**
	 * 刷新主Main-UI
	 * 
	 * @param isScroll
	 *            是否滚动
	 */
	private void refreshMainUI(boolean isScroll) {
		// This is the only assignment of isConnect besides its initializer, so a connection change
		// reaches the page logic only through a call of this method.
		isConnect = global.isConnected();
		Intent bootIntent = getIntent();
		if (bootIntent != null) {
			String showString = bootIntent.getStringExtra(EXTRA_SHOW);
			if (showString != null) {
				if (EXTRA_VALUE_SHOW_LOCAL.equals(showString)) {
					showLocal(isScroll);
				} else if (EXTRA_VALUE_SHOW_REMOTE.equals(showString)) {
					// True is passed even on first load, so the pager is not moved here;
					// showSwitchMenu checks the remote button instead, and that button's listener
					// calls showRemote(false), which moves the pager to REMOTE_INDEX.
					showRemote(true);
				} else {
					showLocal(isScroll);
				}
			} else {
				showLocal(isScroll);
			}
		} else {
			showLocal(isScroll);
		}
	}

	/**
	 * 显示本地
	 */
	private synchronized void showLocal(boolean isScroll) {
		// Set before showSwitchMenu reads it; onPageSelected and onDeviceDisconnect also use it to
		// tell which page is showing.
		isShowLocal = true;
		if (!isScroll) {
			viewPager.setCurrentItem(LOCAL_INDEX);
		}
		showSwitchMenu(isShowLocal, isScroll);
	}

	/**
	 * 显示远程XCloud
	 */
	private synchronized void showRemote(boolean isScroll) {
		// While disconnected, a request for the remote page ends on the local page with the same
		// isScroll value.
		if (isConnect) {
			showRemoteFragment(isScroll);
		} else {
			showLocal(isScroll);
		}
	}

	/**
	 * 显示远程XCloudFragment
	 */
	private synchronized void showRemoteFragment(boolean isScroll) {
		isShowLocal = false;
		if (!isScroll) {
			viewPager.setCurrentItem(REMOTE_INDEX);
		}
		// Dereferences the current device without a null check, so it relies on global returning a
		// device whenever isConnect is true; router devices hide the custom-folder entry and its
		// divider line.
		if (Device.DeviceType.isRouter(global.getCurConnectedDevice().getDeviceType().getValue())) {
			remoteCustomLayout.setVisibility(View.GONE);
			remoteCustomLine.setVisibility(View.GONE);
		} else {
			remoteCustomLayout.setVisibility(View.VISIBLE);
			remoteCustomLine.setVisibility(View.VISIBLE);
		}
		showSwitchMenu(isShowLocal, isScroll);
	}

	/**
	 * 显示切换菜单
	 * 
	 * @param isLocal
	 *            是否是本地
	 * @param scroll
	 *            是否滚动
	 */
	private synchronized void showSwitchMenu(boolean isLocal, boolean scroll) {
		// The connect prompt and the switch menu are never both visible: one depends only on
		// isConnect and the other is its opposite.
		if (isConnect) {
			switchMenuLayout.setVisibility(View.VISIBLE);
			goConnectLayout.setVisibility(View.GONE);
		} else {
			// 在未连接状态，跟随焦点状态设置控件
			switchMenuLayout.setVisibility(View.GONE);
			goConnectLayout.setVisibility(View.VISIBLE);
		}
		// Buttons are checked only for swipe-driven changes; for button-driven ones the button is
		// already checked.
		if (scroll) {
			if (isLocal) {
				localRadioButton.setChecked(true);
			} else {
				remoteRadioButton.setChecked(true);
			}
		}
	}

	@Override
	public void onClick(View view) {
		boolean result;
		switch (view.getId()) {
		// A logged-in user is sent to MainActivity with showMode "showDevice" to pick a device;
		// anyone else goes to LoginActivity first.
		case R.id.goConnectLayout:
			if (global.isLogin()) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("showMode", "showDevice");
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.localPhotoLayout:// 本地相册文件夹
			Intent alumIntent = new Intent(this, LocalAlbumFolderActivity.class);
			startActivity(alumIntent);
			break;
		case R.id.localVideoLayout:// 本地视频文件夹
			Intent videoIntent = new Intent(this, LocalVideoFolderActivity.class);
			startActivity(videoIntent);
			break;
		case R.id.localMusicLayout:// 本地音乐文件夹
			Intent musicIntent = new Intent(this, LocalMusicFolderActivity.class);
			startActivity(musicIntent);
			break;
		case R.id.remoteXCloudLayout:// 远程公有云文件夹
			// The activity opens if checkStatus returns true right away, and also from the
			// callback whenever it reports true.
			result = ConnectionUtil.checkStatus(this, false, false, null, new ConnectionUtil.CheckStatusCallback() {
				@Override
				public void callback(boolean result) {
					if (result) {
						gotoXCloudActivity();
					}
				}
			}, true, true);
			if (result) {
				gotoXCloudActivity();
			}
			break;
		case R.id.remoteCustomLayout: // 远程自定义文件夹
			result = ConnectionUtil.checkStatus(this, false, false, null, new ConnectionUtil.CheckStatusCallback() {
				@Override
				public void callback(boolean result) {
					if (result) {
						gotoCustomActivity();
					}
				}
			}, true, true);
			if (result) {
				gotoCustomActivity();
			}
			break;
		case R.id.localFileLayout:
			Intent intent = new Intent(this, LocalFileBrowseActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void gotoCustomActivity() {
		Intent intent = new Intent(this, RemoteCustomActivity.class);
		startActivity(intent);
	}

	private void gotoXCloudActivity() {
		Intent intent = new Intent(this, RemoteXCloudActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Moves the image cache's entries to soft references before the activity is torn down.
		ImageCacheUtil.getInstance().evictAllToSoft();
		super.onDestroy();
	}

	@Override
	public void onDeviceConnected(Device curConnectedDevice, boolean isReconnect) {
		super.onDeviceConnected(curConnectedDevice, isReconnect);
		// Listener callbacks may arrive off the main thread, so view changes are posted to the UI
		// thread; swiping is unlocked after the refresh.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshMainUI(false);
				viewPager.setScrollable(true);
			}
		});
	}

	@Override
	public void onDeviceDisconnect() {
		super.onDeviceDisconnect();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When the remote page was showing, refreshMainUI(true) lands on showLocal(true)
				// if global now reports no connection; that checks the local button, whose
				// listener moves the pager back.
				if (!isShowLocal) {
					viewPager.setScrollable(true);
					refreshMainUI(true);
				} else {
					// On the local page the pager is only re-synced and then locked again.
					refreshMainUI(false);
					viewPager.setScrollable(false);
				}
			}
		});
	}

	@Override
	public void onRemoteStorageMountStatusChanged(RemoteStorageMountStatus preStatus, RemoteStorageMountStatus curStatus) {
		super.onRemoteStorageMountStatusChanged(preStatus, curStatus);
		// Re-reads the mount state from the current device instead of using curStatus.
		refreshRemoteStorageUI();
	}

	/**
	 * 刷新远程UI
	 */
	private void refreshRemoteStorageUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no connected device, no status, or a status other than mounted or
				// not-mounted, both panels keep their current visibility.
				if (global.getCurConnectedDevice() != null) {
					RemoteStorageMountStatus curStatus = global.getCurConnectedDevice().getRemoteStorageMountStatus();
					if (curStatus != null) {
						switch (curStatus) {
						case STATUS_MOUNTED:
							remoteTransferLayout.setVisibility(View.VISIBLE);
							remoteStorageNotMountLayout.setVisibility(View.GONE);
							break;
						case STATUS_NOT_MOUNT:
							remoteTransferLayout.setVisibility(View.GONE);
							remoteStorageNotMountLayout.setVisibility(View.VISIBLE);
							break;
						default:
							break;
						}
					}
				}
			}
		});
	}
}

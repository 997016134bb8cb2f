/*
 * Lists the USB storage mounted on the router, one row per group, and shows how many groups there
 * are. onCreate loads the views and starts a first refresh; the refresh button starts another only
 * when none is in progress. Each refresh runs on a worker thread. It asks RouterManger for the
 * mounted list, keeps the first device seen for each group id, hands the result to the adapter and
 * writes the count on the UI thread; on failure it falls back to an empty list and a count of
 * zero. isRefreshingUSB drives both the button guard and the spinning animation, which is started
 * before the request and cleared after it.
 */
package com.priviren.xcloud.widget.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.router.basic.RouterMountedUsbList;
import com.priviren.xcloud.domain.router.basic.RouterMountedUsbList.RouterMontedUsbDevice;
import com.priviren.xcloud.services.impl.RouterManger;
import com.priviren.xcloud.widget.adapter.RouterUsbListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 路由USB管理
 * 
 */
public class RouterUSBManagerActivity extends BaseXCloudActivity implements View.OnClickListener {

	private TextView routerManagerUSBCountTxv;
	private ListView routerManagerUSBListView;
	private Thread routerUSBListThread;
	/**
	 * Set true before the worker starts and false when it ends, on success and on failure alike.
	 */
	private boolean isRefreshingUSB;// 是否正在执行刷新USB列表操作
	private ImageButton routerUSBManagerRefreshImgBtn;// USB列表刷新按钮
	private Animation refreshUsbAnimation;// 刷新USB动画
	private RouterManger routerManger;
	private RouterUsbListAdapter routerUsbListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.router_usb_manager_layout);
		super.onCreate(savedInstanceState);
		routerManger = RouterManger.getInstance(getApplicationContext());
		initView();
		refreshRouterUSBList();
	}

	/**
	 * 页面控件初始化
	 */
	private void initView() {
		// topTitleTxv is inherited from BaseXCloudActivity, not looked up here.
		topTitleTxv.setText(getString(R.string.router_usb_manager_title));
		routerManagerUSBCountTxv = (TextView) findViewById(R.id.routerManagerUSBCountTxv);
		routerManagerUSBListView = (ListView) findViewById(R.id.routerManagerUSBListView);
		routerUSBManagerRefreshImgBtn = (ImageButton) findViewById(R.id.routerUSBManagerRefreshImgBtn);
		routerUSBManagerRefreshImgBtn.setOnClickListener(this);
		refreshUsbAnimation = AnimationUtils.loadAnimation(this, R.anim.public_rotate_anim);
		// The count reads zero until the first refresh completes.
		routerManagerUSBCountTxv.setText(getString(R.string.router_connect_usb_count, 0));
		routerUsbListAdapter = new RouterUsbListAdapter(this, routerManger);
		routerManagerUSBListView.setAdapter(routerUsbListAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 开始刷新USB列表
	 */
	private synchronized void refreshRouterUSBList() {
		// Guarded by thread liveness and synchronized, so a call while a refresh is running starts
		// nothing.
		if (routerUSBListThread == null || !routerUSBListThread.isAlive()) {
			isRefreshingUSB = true;// 设置正在执行刷新USB操作
			refreshUsbRefreshButtonAnimOnUI();
			routerUSBListThread = new Thread() {
				@Override
				public void run() {
					RouterMountedUsbList routerMountedUsbList = routerManger.getRouterMountedUsbList();
					if (routerMountedUsbList.isSuccess()) {
						List<RouterMontedUsbDevice> routerMountedList = routerMountedUsbList.getMountedList();
						// Keyed by group id, and containsKey keeps only the first device per
						// group. For example, devices with group ids 1, 1 and 2 give two entries:
						// the first group 1 device and the group 2 device.
						HashMap<Integer, RouterMontedUsbDevice> routerMontedUsbDeviceHashMap = new HashMap<Integer, RouterMontedUsbDevice>();
						for (RouterMontedUsbDevice routerMontedUsbDevice : routerMountedList) {
							int groupId = routerMontedUsbDevice.getGroupId();
							if (!routerMontedUsbDeviceHashMap.containsKey(groupId)) {// map不存在则添加分组
								routerMontedUsbDeviceHashMap.put(groupId, routerMontedUsbDevice);
							}
						}
						final List<RouterMontedUsbDevice> routerMontedUsbDevices = new ArrayList<RouterMountedUsbList.RouterMontedUsbDevice>();
						// Rows follow HashMap iteration order, not the order of the router's list.
						for (RouterMontedUsbDevice routerMontedUsbDevice : routerMontedUsbDeviceHashMap.values()) {
							routerMontedUsbDevices.add(routerMontedUsbDevice);
						}
						routerUsbListAdapter.setDataAndUpdateUI(routerMontedUsbDevices);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The count shown is the number of distinct groups, not the number
								// of mounted devices.
								routerManagerUSBCountTxv.setText(getString(R.string.router_connect_usb_count, routerMontedUsbDevices.size()));
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								routerManagerUSBCountTxv.setText(getString(R.string.router_connect_usb_count, 0));
							}
						});
						// A failed request clears the rows by giving the adapter an empty list.
						routerUsbListAdapter.setDataAndUpdateUI(new ArrayList<RouterMontedUsbDevice>());
					}
					// Cleared after either branch, so the spin stops and the button accepts clicks
					// again.
					isRefreshingUSB = false;// 刷新完成,取消刷新任务
					refreshUsbRefreshButtonAnimOnUI();
				}
			};
			routerUSBListThread.start();
		}
	}

	/**
	 * 控制刷新USB按钮的动画状态
	 */
	private void refreshUsbRefreshButtonAnimOnUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any running animation is cleared and reset first, so each refresh's spin starts
				// from its first frame.
				if (isRefreshingUSB) {
					routerUSBManagerRefreshImgBtn.clearAnimation();
					refreshUsbAnimation.reset();
					routerUSBManagerRefreshImgBtn.startAnimation(refreshUsbAnimation);
				} else {
					routerUSBManagerRefreshImgBtn.clearAnimation();
					refreshUsbAnimation.reset();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.routerUSBManagerRefreshImgBtn:
			// Besides the thread check in refreshRouterUSBList, clicks during a refresh are
			// ignored here.
			if (!isRefreshingUSB) {
				refreshRouterUSBList();
			}
			break;
		default:
			break;
		}
	}

}

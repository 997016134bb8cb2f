/*
 * Shows a list of apps that can receive an image in a centered, dialog-sized window, and hands the
 * file path to the one the user taps. Share targets come from ImageShareUtil, minus the packages
 * in the exclusion list. The activity closes after a choice, or when no target is left.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.util.ImageShareUtil;
import com.priviren.xcloud.widget.adapter.ImageShareAdapter;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.List;

public class ImageShareActivity extends BaseXCloudActivity implements
		AdapterView.OnItemClickListener {
	public static String FILE_PATH_PARAM = "filePath";
	private String filePath;
	private ImageShareAdapter imageShareAdapter;
	private ListView listView;
	private List<ResolveInfo> resolveInfoList = new ArrayList<ResolveInfo>();
	/**
	 * Package names whose share targets are hidden from the list; matching is exact.
	 */
	private static String[] FILTER_RESOLVE_INFO_ITEMS = { "com.android.mms",
			"com.android.bluetooth" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.image_share_layout);
		super.onCreate(savedInstanceState);
		changeDialogParams();
		Intent intent = getIntent();
		filePath = intent.getStringExtra(FILE_PATH_PARAM);
		if(TextUtils.isEmpty(filePath)){
			XToast.showToast(R.string.share_imag_err_tip, Toast.LENGTH_SHORT);
			finish();
		}
		initView();
		loadData();
	}

	/**
	 * Sizes the window from the screen: landscape gets 50% of the width by 85% of the height,
	 * portrait gets 80% by 80%. For example, 1920 by 1080 gives a window of 960 by 918.
	 */
	private void changeDialogParams() {
		try {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			WindowManager.LayoutParams p = getWindow().getAttributes();
			p.gravity = Gravity.CENTER;
			p.x = 0;
			p.y = 0;
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			if (screenWidth > screenHeight) {
				p.width = (int) (dm.widthPixels * 0.5);
				p.height = (int) (dm.heightPixels * 0.85);
			} else {
				p.width = (int) (dm.widthPixels * 0.8);
				p.height = (int) (dm.heightPixels * 0.8);
			}
			getWindow().setAttributes(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-run here so the window size follows rotation.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		changeDialogParams();
		super.onConfigurationChanged(newConfig);
	}

	private void loadData() {
		List<ResolveInfo> tempResolveInfo = ImageShareUtil
				.getImageShareTargets(this);
		for (ResolveInfo resolveInfo : tempResolveInfo) {
			String packageName = resolveInfo.activityInfo.packageName;
			if (!isMatchPackageName(packageName, FILTER_RESOLVE_INFO_ITEMS)) {
				resolveInfoList.add(resolveInfo);
			}
		}
		// An empty list after filtering shows a tip and closes the activity.
		if (resolveInfoList == null || resolveInfoList.size() <= 0) {
			XToast.showToast(R.string.sys_no_share_app_tip, Toast.LENGTH_SHORT);
			finish();
		}
		imageShareAdapter = new ImageShareAdapter(this, resolveInfoList);
		listView.setAdapter(imageShareAdapter);
	}

	/**
	 * Returns true only on an exact match; an empty name or a null rule array gives false.
	 */
	private static boolean isMatchPackageName(String packageName,
			String[] packageNameRule) {
		boolean isMatch = false;
		if (TextUtils.isEmpty(packageName) || packageNameRule == null) {
			return isMatch;
		}
		for (int i = 0; i < packageNameRule.length; i++) {
			if (packageName.equals(packageNameRule[i])) {
				isMatch = true;
				return isMatch;
			}
		}
		return isMatch;
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.shareList);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter holds the filtered list, so the position maps directly to a share target.
		ResolveInfo resolveInfo = (ResolveInfo) imageShareAdapter
				.getItem(position);
		ImageShareUtil.sharePhoto(resolveInfo, filePath, this);
		finish();
	}
}

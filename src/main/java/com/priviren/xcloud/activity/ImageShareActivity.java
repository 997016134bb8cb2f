/*
 * Lists the apps that can receive a shared image, leaving out the packages in
 * FILTER_RESOLVE_INFO_ITEMS. It hands the image at the path from the intent to the app the user
 * taps, then closes. An empty path, or no target left after filtering, shows a tip and finishes.
 */
package com.priviren.xcloud.activity;

import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.adapter.ImageShareAdapter;
import com.priviren.xcloud.util.ImageShareUtil;

import java.util.ArrayList;
import java.util.List;

public class ImageShareActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	public static String FILE_PATH_PARAM = "filePath";
	/**
	 * Package names dropped from the share targets by exact string match.
	 */
	private static String[] FILTER_RESOLVE_INFO_ITEMS = { "com.android.mms", "com.android.bluetooth" };
	private String filePath;
	private ListView listView;
	private ImageShareAdapter imageShareAdapter;
	private List<ResolveInfo> resolveInfoList = new ArrayList<ResolveInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.image_share_layout);
		super.onCreate(savedInstanceState);
		filePath = getIntent().getStringExtra(FILE_PATH_PARAM);
		if (TextUtils.isEmpty(filePath)) {
			Toast.makeText(this, getString(R.string.share_imag_err_tip), Toast.LENGTH_SHORT).show();
			finish();
		}
		initView();
		loadData();
	}

	private void loadData() {
		List<ResolveInfo> tempResolveInfo = ImageShareUtil.getImageShareTargets(this);
		for (ResolveInfo resolveInfo : tempResolveInfo) {
			String packageName = resolveInfo.activityInfo.packageName;
			if (!isMatchPackageName(packageName, FILTER_RESOLVE_INFO_ITEMS)) {
				resolveInfoList.add(resolveInfo);
			}
		}
		// When no target is left after filtering, a tip is shown and the screen finishes.
		if (resolveInfoList == null || resolveInfoList.size() <= 0) {
			Toast.makeText(this, R.string.sys_no_share_app_tip, Toast.LENGTH_SHORT).show();
			finish();
		}
		imageShareAdapter = new ImageShareAdapter(this, resolveInfoList);
		listView.setAdapter(imageShareAdapter);
	}

	/**
	 * True only on an exact match with an entry; an empty name or a null rule array gives false,
	 * so such targets are kept.
	 */
	private static boolean isMatchPackageName(String packageName, String[] packageNameRule) {
		if (TextUtils.isEmpty(packageName) || packageNameRule == null) {
			return false;
		}
		for (int i = 0; i < packageNameRule.length; ++i) {
			if (packageName.equals(packageNameRule[i])) {
				return true;
			}
		}
		return false;
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.shareList);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's item at the tapped row is the chosen app; the screen closes right after
		// the file is handed over.
		ResolveInfo resolveInfo = (ResolveInfo) imageShareAdapter.getItem(position);
		ImageShareUtil.sharePhoto(resolveInfo, filePath, this);
		finish();
	}
}

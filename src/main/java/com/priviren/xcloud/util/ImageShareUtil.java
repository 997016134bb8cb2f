package com.priviren.xcloud.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.priviren.xcloud.R;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 把图片分享给其他应用
 */
public class ImageShareUtil {

	/**
	 * 获取能接收图片分享（ACTION_SEND，image/*）的所有应用
	 */
	public static List<ResolveInfo> getImageShareTargets(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("image/*");
		// MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which are the
		// ones an implicit start could reach.
		List<ResolveInfo> targets = activity.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return targets == null ? new ArrayList<ResolveInfo>() : targets;
	}

	/**
	 * 把图片发给选中的应用
	 */
	public static void sharePhoto(ResolveInfo resolveInfo, String filePath, Activity activity) {
		if (resolveInfo == null || TextUtils.isEmpty(filePath) || activity == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		// 只发给用户选中的那个界面
		intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Reached when the chosen activity no longer exists, for example because the app was
			// uninstalled after the list was built; a tip is shown instead of crashing.
			XToast.showToast(R.string.sys_no_share_app_tip, 0);
		}
	}
}

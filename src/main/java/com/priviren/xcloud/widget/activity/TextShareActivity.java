/*
 * Shows a dialog-sized list of apps that can receive plain text, and sends the text passed in the
 * launching intent to the app the user picks. onCreate reads the text, sizes the window, binds the
 * list, and fills it from a package-manager query minus filtered packages. A tap builds a new
 * ACTION_SEND intent for the chosen package and closes the screen. The adapter and resolveInfoList
 * are shared between loading and the click handler.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.widget.adapter.TextShareAdapter;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于文本分享的
 *
 */
public class TextShareActivity extends BaseXCloudActivity implements AdapterView.OnItemClickListener {
	/**
	 * Intent extra key under which callers put the text to share.
	 */
	public static String SHARE_TEXT_PARAM = "shareText";

	private ListView listView;
	private List<ResolveInfo> resolveInfoList = new ArrayList<ResolveInfo>();
	private TextShareAdapter textShareAdapter;
	//需要特殊处理的，过滤的app
	private static String[] FILTER_RESOLVE_INFO_ITEMS = new String[] {
		"com.android.bluetooth"
	};
	private String shareText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.image_share_layout);
		super.onCreate(savedInstanceState);
		changeDialogParams();
		shareText = getIntent().getStringExtra(SHARE_TEXT_PARAM);
		if(TextUtils.isEmpty(shareText)) {
			XToast.showToast(R.string.share_text_error_tip, 0);
			finish();
		}
		initView();
		loadData();
	}

	/**
	 * 修改对话框的大小
	 */
	private void changeDialogParams() {
		try {
			DisplayMetrics d = getResources().getDisplayMetrics();
			WindowManager.LayoutParams p = getWindow().getAttributes();

			p.x = 0;
			p.y = 0;
			int w = d.widthPixels;
			int h = d.heightPixels;
			// Landscape example: 1920x1080 gives a 960x918 window. Portrait example: 1080x1920
			// gives an 864x1536 window.
			if (w > h) {
				p.width = (int) (d.widthPixels * 0.5);
				p.height = (int) (d.heightPixels * 0.85);
			} else {
				p.width = (int) (d.widthPixels * 0.8);
				p.height = (int) (d.heightPixels * 0.8);
			}
			getWindow().setAttributes(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rotation swaps width and height, so the window is re-sized from the new metrics.
		changeDialogParams();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 加载分享的数据
	 */
	private void loadData() {
		List<ResolveInfo> tempResolveInfo = getTextShareTargets(this);
		for(ResolveInfo info : tempResolveInfo) {
			String packageName = info.activityInfo.packageName;
			// Packages in the filter list, here only Bluetooth, are left out of the list.
			if(!isMatchPackageName(packageName, FILTER_RESOLVE_INFO_ITEMS)) {
				resolveInfoList.add(info);
			}
		}
		// If every target was filtered out or none exist, a tip is shown and the screen closes.
		if(resolveInfoList == null || resolveInfoList.size() <= 0) {
			XToast.showToast(R.string.sys_no_share_app_tip, 0);
			finish();
		}
		textShareAdapter = new TextShareAdapter(this, resolveInfoList);
		listView.setAdapter(textShareAdapter);
	}

	/**
	 * 查找packageName是否配置在配置数组里
	 * @return true表示包名与规则中的某项相同，false表示为包名为空与规则组无匹配项
	 */
	private static boolean isMatchPackageName(String packageName, String[] packageNameRule) {
		// Only exact matches count; an empty name or a null rule array gives false.
		boolean result = false;
		if(!TextUtils.isEmpty(packageName) && packageNameRule != null) {
			for(int i = 0; i < packageNameRule.length; i++) {
				if(packageName.equals(packageNameRule[i])) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
     * 获取文本分享类型的所有应用
     */
    public static List<ResolveInfo> getTextShareTargets(Context context) {
        List<ResolveInfo> app = null;
        if (context != null) {
            // Matches the query that senders of plain text use; MATCH_DEFAULT_ONLY keeps only
            // activities that declare CATEGORY_DEFAULT.
            Intent intent = new Intent(Intent.ACTION_SEND, null);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("text/plain");

            app = context.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        }
        // Null only when context is null.
        return app;
    }

    private void initView() {
    	listView = (ListView) findViewById(R.id.shareList);
    	listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the adapter built over resolveInfoList.
		ResolveInfo info = (ResolveInfo) textShareAdapter.getItem(position);
		shareText(info, shareText, this);
		// The screen closes after the tap whether or not an app was started.
		finish();
	}

	/**
	 * 分享文本
	 */
	private void shareText(ResolveInfo resolveInfo, String shareText, Activity activity) {
		// If any argument is missing or the text is empty, nothing is sent.
		if(resolveInfo != null && !TextUtils.isEmpty(shareText) && activity != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
            String packageName = resolveInfo.activityInfo.packageName;
            // Only the package is pinned, not the listed activity, so the system resolves the
            // target within that package.
            intent.setPackage(packageName);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);  //文本的内容
            intent.setType("text/plain");
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				XToast.showToast(R.string.sys_no_share_app_tip, 0);
			}
		}
	}
}

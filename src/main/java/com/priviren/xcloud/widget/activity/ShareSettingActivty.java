/*
 * Lists the share targets held in ShareActivity.shareList through a ShareSettingAdapter and
 * stretches the ListView so every row shows at once. Back always returns RESULT_OK with an empty
 * Intent.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.share.BaseShare;
import com.priviren.xcloud.widget.adapter.ShareSettingAdapter;

import java.util.ArrayList;

public class ShareSettingActivty extends BaseActivity {
	private ListView shareListView;
	private ArrayList<BaseShare> shareList;
	private ShareSettingAdapter shareSettingAdapter;
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK, new Intent());
		super.onBackPressed();
	}
	
	/**
	 * Height is the row count times the first row's measured height, plus dividers between rows.
	 * For example, 4 rows of 60 px with 2 px dividers give 4×60 + 3×2 = 246 px. Every row is taken
	 * to be as tall as row 0, and measure(0, 0) passes unspecified size specs.
	 */
	void changeListViewSize() {
		BaseAdapter adapter = (BaseAdapter) shareListView.getAdapter();
		int totalHeight = 0;
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		View oneView = adapter.getView(0, null, shareListView);
		oneView.measure(0, 0);
		totalHeight += adapter.getCount() * oneView.getMeasuredHeight();
		ViewGroup.LayoutParams params = shareListView.getLayoutParams();
        params.height = totalHeight + (shareListView.getDividerHeight() * (adapter.getCount()-1));
        shareListView.setLayoutParams(params);
	}
	
	void initShareList() {
		// This reads the static list from ShareActivity; if it is null, the ListView gets no
		// adapter and keeps its layout height.
		shareList = ShareActivity.shareList;
		if (shareList != null) {
			shareSettingAdapter = new ShareSettingAdapter(this, shareList);
			shareListView.setAdapter(shareSettingAdapter);
			//change listview size
			changeListViewSize();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so its views exist when BaseActivity's onCreate
		// runs.
		setContentView(R.layout.share_setting_layout);
		super.onCreate(savedInstanceState);
		initialize();
	}

	void initialize() {
		
		topTitleTxv.setText(R.string.share_setting);
		
		shareListView = (ListView) findViewById(R.id.listView);
		initShareList();
		
	}
}

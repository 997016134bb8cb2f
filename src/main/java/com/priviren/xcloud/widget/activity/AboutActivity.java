/*
 * Shows the about screen: after the shared base setup it sets the title-bar text and fills a label
 * with the app's version name.
 */
package com.priviren.xcloud.widget.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.util.VersionUtil;

public class AboutActivity extends BaseXCloudActivity {

	private TextView aboutLogoTxv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before super.onCreate so the base class can find the title-bar
		// views.
		setContentView(R.layout.about_activity);
		super.onCreate(savedInstanceState);
		initViews();
		aboutLogoTxv
				.setText(getString(R.string.about_version_lable,
								VersionUtil.getVersionName(getApplicationContext())));
	}

	/**
	 * 界面初始化
	 */
	private void initViews() {
		aboutLogoTxv = (TextView) findViewById(R.id.aboutLogoTxv);

		topTitleTxv.setText(R.string.about_title_label);
	}
}

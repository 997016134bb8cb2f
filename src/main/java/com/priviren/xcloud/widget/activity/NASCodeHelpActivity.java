/*
 * Shows a static help page for the NAS code with its own title in the top bar.
 */
package com.priviren.xcloud.widget.activity;

import android.os.Bundle;

import com.priviren.xcloud.R;

/**
 * nas口令帮助页面
 * 
 */
public class NASCodeHelpActivity extends BaseXCloudActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.nas_code_help_activity);
		super.onCreate(savedInstanceState);

		topTitleTxv.setText(getString(R.string.nas_code_help_top_title));
	}

}

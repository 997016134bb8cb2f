/*
 * Builds its whole content in code, as one centered TextView, with no layout file.
 */
package com.priviren.xcloud.widget.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.priviren.xcloud.R;

/**
 * Shown when a camera scan (RouterDragonEyeScanActivity) finds nothing: a single line saying that
 * no camera was found. Back returns to the previous screen.
 */
public class NoDataActivity extends BaseXCloudActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TextView noDataTxv = new TextView(this);
		noDataTxv.setGravity(Gravity.CENTER);
		noDataTxv.setText(R.string.dragon_eye_camera_not_found_text);
		setContentView(noDataTxv);
		// As on the other screens of this package, the content view is set before super.onCreate
		// runs.
		super.onCreate(savedInstanceState);
	}
}

/*
 * Shows the share code produced for a shared file and offers two ways to pass it on. onCreate
 * reads the code and the file name from the launching intent. Both buttons format the same message
 * from them; one starts ShareActivity with a text extra, the other starts TextShareActivity with
 * that activity's own text key.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priviren.xcloud.R;

public class XCloudShareResultActivity extends BaseXCloudActivity implements View.OnClickListener {
	/**
	 * Intent extra keys the caller must set; if either value is missing or empty, the screen
	 * finishes.
	 */
	public static final String EXTRA_PARAMS_KEY_SHARE_CODE = "shareCode";
	public static final String EXTRA_PARAMS_KEY_SHARE_NAME = "shareName";
	private TextView xcloudShareResultCodeTxv;
	private Button xcloudShareResultShareByMicroBlogBtn,xcloudShareResultShareByOtherBtn;
	
	private String shareCode;
	private String shareFileName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.xcloud_share_result_activity);
		super.onCreate(savedInstanceState);
		
		initViews();
		
		Intent intent = getIntent();
		if(intent != null) {
			shareCode = getIntent().getStringExtra(EXTRA_PARAMS_KEY_SHARE_CODE);
			shareFileName = getIntent().getStringExtra(EXTRA_PARAMS_KEY_SHARE_NAME);
			// finish does not return, so the lines below still run and set the text view before
			// the activity closes.
			if(TextUtils.isEmpty(shareCode) || TextUtils.isEmpty(shareFileName)) {
				finish();
			}
			xcloudShareResultCodeTxv.setText(shareCode);
		}
	}
	
	private void initViews() {
		xcloudShareResultCodeTxv = (TextView) findViewById(R.id.xcloudShareResultCodeTxv);
		xcloudShareResultShareByMicroBlogBtn = (Button) findViewById(R.id.xcloudShareResultShareByMicroBlogBtn);
		xcloudShareResultShareByMicroBlogBtn.setOnClickListener(this);
		xcloudShareResultShareByOtherBtn = (Button) findViewById(R.id.xcloudShareResultShareByOtherBtn);
		xcloudShareResultShareByOtherBtn.setOnClickListener(this);
		topTitleTxv.setText(R.string.xcloud_share_result_title_label);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xcloudShareResultShareByMicroBlogBtn:
			// Both buttons build the same message from the wei_share_param_text format, with the
			// file name and then the code as arguments.
			String shareText = getString(R.string.wei_share_param_text, shareFileName, shareCode);
			Intent intent = new Intent();
			intent.setClass(this, ShareActivity.class);
			intent.putExtra("text", shareText);
			startActivity(intent);
			break;
		case R.id.xcloudShareResultShareByOtherBtn:
			String shareText2 = getString(R.string.wei_share_param_text, shareFileName, shareCode);
			Intent shareIntent = new Intent(this, TextShareActivity.class);
			shareIntent.putExtra(TextShareActivity.SHARE_TEXT_PARAM, shareText2);
			startActivity(shareIntent);
			break;

		default:
			break;
		}
	}

}

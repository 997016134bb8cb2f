/*
 * Shows the share code of a remote file and lets the user pass a ready-made share message on to
 * one of two share screens. onCreate reads the code and the file name from the launching intent
 * and calls finish() when either is missing or empty. initViews then puts the code on screen and
 * routes both buttons to onClick. onClick builds the message from the file name and the code.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priviren.xcloud.R;

/**
 * ClassName: RemoteFileSharedActivity <br/>
 * Function: 显示文件分享码并提供分享入口. <br/>
 */
public class RemoteFileSharedActivity extends BaseActivity implements
		View.OnClickListener {
	// 文件分享码参数
	public static final String SHARE_CODE_PARAM = "share_code";
	// 分享文件名参数
	public static final String SHARE_FILE_NAME_PARAM = "share_name";
	// 分享码
	private TextView shareCodeTxv;
	 // 新浪微博分享Btn
	private Button weiboShareBtn;
	 // 其他分享 Btn
	private Button otherShareBtn;
	
	/**
	 * Share code taken from the SHARE_CODE_PARAM extra in onCreate; initViews shows it and onClick
	 * puts it into the share text.
	 */
	private String shareCode;
	
	/**
	 * File name taken from the SHARE_FILE_NAME_PARAM extra; onClick uses it only as the first
	 * argument of the share text format.
	 */
	private String shareFileName;
	
	private void initViews(){
		topTitleTxv.setText(getString(R.string.shared_file_title));
		shareCodeTxv = (TextView)findViewById(R.id.shareCodeTxv);
		shareCodeTxv.setText(shareCode);
		weiboShareBtn = (Button)findViewById(R.id.weiboShareBtn);
		otherShareBtn = (Button)findViewById(R.id.otherShareBtn);
		weiboShareBtn.setOnClickListener(this);
		otherShareBtn.setOnClickListener(this);
	}
	 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.weiboShareBtn:
			// Both buttons format the same string with the file name first and the share code
			// second; they differ only in the target screen and the extra key: "text" here,
			// TextShareActivity.SHARE_TEXT_PARAM below.
			String shareSinaText = getString(R.string.wei_share_param_text,shareFileName,shareCode); 
			Intent intent = new Intent();
			intent.setClass(RemoteFileSharedActivity.this,ShareActivity.class);
			intent.putExtra("text", shareSinaText);
			startActivity(intent);
			break;
		case R.id.otherShareBtn:
			String shareOtherText = getString(R.string.wei_share_param_text,shareFileName,shareCode); 
			Intent intentOther = new Intent(this,TextShareActivity.class);
			intentOther.putExtra(TextShareActivity.SHARE_TEXT_PARAM, shareOtherText);
			startActivity(intentOther);
			break;

		default:
			break;
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class's onCreate already runs
		// against this layout.
		setContentView(R.layout.remote_file_shared_layout);
		super.onCreate(savedInstanceState);
		
		shareCode = getIntent().getStringExtra(SHARE_CODE_PARAM);
		shareFileName = getIntent().getStringExtra(SHARE_FILE_NAME_PARAM);
		
		if (TextUtils.isEmpty(shareCode) || TextUtils.isEmpty(shareFileName)) {
			finish();
		}
		initViews();
	}

}

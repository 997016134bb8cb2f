/*
 * Shows the app version, a row of up to three link buttons whose targets and icons depend on the
 * system language, and a button that opens the guide screen. onCreate sets the layout, looks up
 * views in initView, then fills links in initButtons; that order matters because initButtons uses
 * the button and image views initView finds. Clicks go through onClick, which hands the chosen
 * link to openUrl.
 */
package com.priviren.xcloud.widget.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.expandwidget.ToastExp;
import com.priviren.xcloud.type.Language;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.VersionUtil;

public class AboutUsActivity  extends BaseActivity implements View.OnClickListener{

	private TextView appVersionNameTV; //版本号

	private Button welcomeBtn; //查看引导
	
	private LinearLayout button1,button2,button3; //按钮图标
	
	private ImageView imgView1,imgView2,imgView3; // 按钮图片
	
	private Language language; //语言
	
	private String http1,http2,http3; //连接 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class already has the content view
		// when its onCreate runs; topTitleTxv used in initView comes from the base class.
		setContentView(R.layout.about_us_layout);
		super.onCreate(savedInstanceState);
		language = SystemUtil.getSystemLanguage(Language.EN);
		initView();
		initButtons();
	}
	
	/**
	 * 改变button的样式
	 */
	private void initButtons(){
		// Only ZH, TW and EN set links; for any other language http1 to http3 stay null and clicks
		// on the link buttons do nothing. ZH and TW hide the third button and leave http3 null, EN
		// shows it.
		switch (this.language) {
		case ZH:
			http1 = "http://weibo.example/sampleapp";
			http2 = "http://tqq.example/Sample_App";
			button3.setVisibility(View.GONE);
			imgView1.setImageResource(R.drawable.sina_icon);
			imgView2.setImageResource(R.drawable.tencent_icon);
			break;
		case TW:
			http1 = "https://facebook.example/sample.team";
			http2 = "https://twitter.example/SampleTeam";
			button3.setVisibility(View.GONE);
			imgView1.setImageResource(R.drawable.facebook_icon);
			imgView2.setImageResource(R.drawable.twitter_icon);
			break;
		case EN:
			http1 = "https://facebook.example/sample.team";
			http2 = "https://twitter.example/SampleTeam";
			http3 = "https://plus.example/100000000000000000000/posts";
			imgView1.setBackgroundResource(R.drawable.facebook_icon);
			imgView2.setBackgroundResource(R.drawable.twitter_icon);
			button3.setVisibility(View.VISIBLE);
			imgView3.setImageResource(R.drawable.google_icon);
			break;
		default:
			break;
		}
	}
	
	private void initView() {

		topTitleTxv.setText(R.string.about_top_title);
		appVersionNameTV = (TextView) findViewById(R.id.appVersionNameTV);
		welcomeBtn = (Button) findViewById(R.id.welcomeBtn);
		
		String versionName = VersionUtil.getVersionName(this);
		// The version name is inserted through String.format into the about_app_name_next resource
		// text.
		String text = String.format(getString(R.string.about_app_name_next), versionName);
		appVersionNameTV.setText(text);
		
		button1 = (LinearLayout) findViewById(R.id.button1);
		button2 = (LinearLayout) findViewById(R.id.button2);
		button3 = (LinearLayout) findViewById(R.id.button3);
		
		imgView1 = (ImageView) findViewById(R.id.imgView1);
		imgView2 = (ImageView) findViewById(R.id.imgView2);
		imgView3 = (ImageView) findViewById(R.id.imgView3);
		
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		welcomeBtn.setOnClickListener(this);
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.welcomeBtn:
			Intent intent = new Intent(this, GuideFlyActivity.class);
			intent.setAction("2");
			startActivity(intent);
			break;
		case R.id.button1:
			openUrl(http1);
			break;
		case R.id.button2:
			openUrl(http2);
			break;
		case R.id.button3:
			openUrl(http3);
			break;
	
		default:
			
			break;
		}
		
	}
	
	/**
	 * 打开浏览器
	 * @param url
	 */
	private void openUrl(String url){
		// Null or empty links are skipped, so a button whose link initButtons did not set has no
		// effect.
		if(!TextUtils.isEmpty(url)){
			try {
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				ToastExp.makeText(AboutUsActivity.this, R.string.web_view_not_exist_msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
}

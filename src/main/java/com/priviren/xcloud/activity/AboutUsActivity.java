/*
 * Shows the about screen with a bold app title, the formatted version name and up to three buttons
 * that each open a link in an outside app. The system language picks which links are set and which
 * views stay visible, so initView must run before initButtons, which uses the views it looks up. A
 * click routes the button id to openUrl, which skips unset links and shows a toast when no app can
 * open the link.
 */
package com.priviren.xcloud.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.type.Language;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.util.VersionUtil;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener{

	private TextView appTitleTV, appVersionNameTV;
	private Language language;
	
	private Button btn1, btn2, btn3;
	
	private TextView appBK;
	private TextView appWeb;
	
	private String http1;
	private String http2;
	private String http3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.about_us_layout);
		
		super.onCreate(savedInstanceState);
		
		this.language = SystemUtil.getSystemLanguage(Language.EN);
		
		initView();
		initButtons();
	}
	
	private void initButtons(){
		// For any language other than ZH, EN or TW no link is assigned, so all three buttons do
		// nothing when tapped.
		switch (language) {
			case ZH:
				this.http1 = "http://microblog-one.example/sample_page";
				this.http2= "http://microblog-two.example/sample_page";
				// Under ZH and TW http3 is never set, so the third button is hidden rather than
				// left as a dead button.
				this.btn3.setVisibility(View.GONE);
				break;
			case EN:
				this.http1 = "http://social-one.example/pages/sample-company/1000000000000001";
				this.http2= "https://social-two.example/sample_company";
				this.http3= "https://social-three.example/1000000000000000000001/posts?hl=zh-CN";
				this.btn3.setVisibility(View.VISIBLE);
				// Only EN hides appBK and appWeb; the other cases leave them as the layout set
				// them.
				this.appBK.setVisibility(View.GONE);
				this.appWeb.setVisibility(View.GONE);
				break;
			case TW:
				this.http1 = "http://microblog-one.example/sample_page";
				this.http2= "http://microblog-two.example/sample_page";
				this.btn3.setVisibility(View.GONE);
				break;

		default:
			break;
		}
	}

	private void initView() {
		topTitleTxv.setText(R.string.about_top_title);

		appTitleTV = (TextView) findViewById(R.id.appInfoTV);
		appVersionNameTV = (TextView) findViewById(R.id.appVersionNameTV);
		String tempStr = getString(R.string.about_app_name_next);
		// The resource string is the format pattern, with the version name as its only argument.
		tempStr = String.format(tempStr, VersionUtil.getVersionName(this));
		appVersionNameTV.setText(tempStr);

		TextPaint tp = appTitleTV.getPaint();
		tp.setFakeBoldText(true);
		
		btn1 = (Button) findViewById(R.id.button1);
		btn2 = (Button) findViewById(R.id.button2);
		btn3 = (Button) findViewById(R.id.button3);
		  
		appBK = (TextView) findViewById(R.id.appBK);    
		appWeb = (TextView) findViewById(R.id.appWeb);  
		
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
	 * 打开网页
	 */
	private void openUrl(String url){
		// A null or empty link, such as any link under an unmatched language, is ignored silently.
		if (!TextUtils.isEmpty(url)) {
			try {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.web_view_not_exist_msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}

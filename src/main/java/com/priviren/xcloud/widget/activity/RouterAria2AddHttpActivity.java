/*
 * Lets the user enter an HTTP link and hands it back to the screen that opened this one, as the
 * result of startActivityForResult.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.widget.expand.XToast;

public class RouterAria2AddHttpActivity extends BaseXCloudActivity implements View.OnClickListener {
    /**
     * Intent extra key under which the accepted URL is returned; the caller reads it with this
     * same key.
     */
    public static final String RESULT_HTTP_URL = "resultHttp";
    private EditText httpUrlEditText;
    private Button submitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.router_aria2_add_http_activity);
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        topTitleTxv.setText(R.string.router_aria2_top_title);
        httpUrlEditText = (EditText) findViewById(R.id.httpUrlEditText);
        submitBtn = (Button) findViewById(R.id.submitBtn);

        submitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitBtn:
                // The input is trimmed first, so a field of only spaces counts as empty.
                String url = httpUrlEditText.getText().toString().trim();
                if (TextUtils.isEmpty(url)) {
                    XToast.showToast(R.string.router_aira2_add_http_is_empty_tip, Toast.LENGTH_SHORT);
                } else if (!URLUtil.isNetworkUrl(url)) {
                    XToast.showToast(R.string.router_aira2_add_http_is_error_tip, Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(RESULT_HTTP_URL, url);
                    // Only a valid URL sets RESULT_OK and closes the screen; the caller receives
                    // nothing until then.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }
}

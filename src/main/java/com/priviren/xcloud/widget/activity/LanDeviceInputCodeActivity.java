/*
 * Asks the user for a code for a LAN device and returns it to the caller. The device received
 * under the device extra is passed back unchanged, with the typed code, in the result bundle.
 * Tapping the help label opens NASCodeHelpActivity.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Device;
import com.priviren.xcloud.widget.expand.XToast;

public class LanDeviceInputCodeActivity extends BaseXCloudActivity implements
		View.OnClickListener {

	private Device device;
	private EditText lanDeviceInputCodeEditText;
	private Button lanDeviceInputCodeBtn;
	private TextView lanDeviceInputCodeHelpTxv;
	public static final String EXTRA_RESULT_CODE = "code";
	public static final String EXTRA_RESULT_DEVICE = "device";
	/**
	 * Same key as EXTRA_RESULT_DEVICE, so the device travels in and out under one name.
	 */
	public static final String EXTRA_KEY_DEVICE = "device";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.lan_device_input_code_activity);
		super.onCreate(savedInstanceState);
		initViews();
		Intent intent = getIntent();
		if (intent != null) {
			// The device stays null when the extra is absent, and a null device is then returned
			// with the code.
			device = (Device) intent.getSerializableExtra(EXTRA_KEY_DEVICE);
		}
	}

	private void initViews() {
		topTitleTxv.setText(getString(R.string.lan_device_input_code_title));
		lanDeviceInputCodeEditText = (EditText) findViewById(R.id.lanDeviceInputCodeEditText);
		lanDeviceInputCodeBtn = (Button) findViewById(R.id.lanDeviceInputCodeBtn);
		lanDeviceInputCodeBtn.setOnClickListener(this);
		lanDeviceInputCodeHelpTxv = (TextView) findViewById(R.id.lanDeviceInputCodeHelpTxv);
		lanDeviceInputCodeHelpTxv.setText(Html
				.fromHtml(getString(R.string.lan_device_connect_input_code_help_label)));
		lanDeviceInputCodeHelpTxv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lanDeviceInputCodeBtn:
			String code = lanDeviceInputCodeEditText.getText().toString();
			// An empty entry only shows the hint and keeps the screen open.
			if (TextUtils.isEmpty(code)) {
				XToast.showToast(
						R.string.lan_device_connect_input_code_hint_label,
						Toast.LENGTH_SHORT);
				break;
			}
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable(EXTRA_RESULT_DEVICE, device);
			bundle.putString(EXTRA_RESULT_CODE, code);
			resultIntent.putExtras(bundle);
			// RESULT_OK with data is set only here, after a non-empty code was typed.
			setResult(RESULT_OK, resultIntent);
			finish();
			break;
		case R.id.lanDeviceInputCodeHelpTxv:
			Intent intent = new Intent(this, NASCodeHelpActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}

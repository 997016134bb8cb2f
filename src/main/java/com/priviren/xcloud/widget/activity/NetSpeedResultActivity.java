/*
 * Shows the result of a network speed test passed in through intent extras: download speed, upload
 * speed and delay. The download speed is mapped to one of seven bandwidth ranges, and that range's
 * index picks a label from a string array. The share button opens ShareActivity with a text built
 * from the download speed and delay, then closes this screen. The close button simply finishes.
 */
package com.priviren.xcloud.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.util.FileUtil;

public class NetSpeedResultActivity extends BaseXCloudActivity implements
		View.OnClickListener {

	public static final String DOWNLOAD_SPEED_PARAM = "download";
	public static final String UPLOAD_SPEED_PARAM = "upload";
	public static final String NETWORK_DELAY_PARAM = "delay";
	private TextView netBandWidthText;
	private TextView networkDelayTxv;
	private TextView downloadSpeedTxv;
	private TextView uploadSpeedTxv;
	private Button shareResultBtn;
	private ImageButton closeDialogBtn;
	/**
	 * Missing extras default to 0, which falls in the lowest bandwidth range.
	 */
	private long downloadSpeed = 0;
	private long uploadSpeed = 0;
	private long delay = 0;
	private String downloadSpeedStr = null;
	private String uploadSpeedStr = null;
	private String netDelayStr = null;

	/**
	 * Each limit divides a bit rate by 8, giving thresholds in bytes. For example, 512 × 1024 / 8
	 * = 65536 and 1024 × 1024 / 8 = 131072.
	 */
	private static final long CONVERT_BANDWIDTH_512KB = 512 * 1024 / 8;
	private static final long CONVERT_BANDWIDTH_1M = 1024 * 1024 / 8;
	private static final long CONVERT_BANDWIDTH_4M = 1024 * 1024 * 4 / 8;
	private static final long CONVERT_BANDWIDTH_8M = 1024 * 1024 * 8 / 8;
	private static final long CONVERT_BANDWIDTH_10M = 1024 * 1024 * 10 / 8;
	private static final long CONVERT_BANDWIDTH_20M = 1024 * 1024 * 20 / 8;
	private static final long CONVERT_BANDWIDTH_100M = 1024 * 1024 * 100 / 8;
	private static final long CONVERT_BANDWIDTH_0 = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.net_speed_result_activity);
		super.onCreate(savedInstanceState);

		downloadSpeed = getIntent().getLongExtra(DOWNLOAD_SPEED_PARAM, 0);
		uploadSpeed = getIntent().getLongExtra(UPLOAD_SPEED_PARAM, 0);
		delay = getIntent().getLongExtra(NETWORK_DELAY_PARAM, 0);

		initView();
	}

	private void initView() {
		netBandWidthText = (TextView) findViewById(R.id.netBandWidthText);
		networkDelayTxv = (TextView) findViewById(R.id.networkDelayTxv);
		downloadSpeedTxv = (TextView) findViewById(R.id.downloadSpeedTxv);
		uploadSpeedTxv = (TextView) findViewById(R.id.uploadSpeedTxv);
		shareResultBtn = (Button) findViewById(R.id.shareResultBtn);
		closeDialogBtn = (ImageButton) findViewById(R.id.closeDialogBtn);
		
		shareResultBtn.setOnClickListener(this);
		closeDialogBtn.setOnClickListener(this);

		String[] bandWidthResult = getResources().getStringArray(
				R.array.router_net_speed_bandwidth_text);

		BandWidthInterval bandWidthInterval = getBandWidthIntervalBySpeed(downloadSpeed);

		// The enum value is used as an array index, so the string array needs at least seven
		// entries in range order.
		String result = bandWidthResult[bandWidthInterval.getValue()];

		netBandWidthText.setText(result);
		downloadSpeedStr = FileUtil.formateFileSizeUnit(downloadSpeed, 0) + "/S";
		uploadSpeedStr = FileUtil.formateFileSizeUnit(uploadSpeed, 0) + "/S";
		// Delay is shown as a raw number with an ms suffix; no unit conversion is done.
		netDelayStr = delay + "ms";
		downloadSpeedTxv.setText(getString(R.string.router_download_speed_result, downloadSpeedStr));
		uploadSpeedTxv.setText(getString(R.string.router_upload_speed_result, uploadSpeedStr));
		networkDelayTxv.setText(getString(R.string.router_net_delay_result, netDelayStr));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shareResultBtn:
			String shareText = getString(R.string.router_download_speed_share_text,
					downloadSpeedStr, netDelayStr);
			Intent intent = new Intent();
			intent.setClass(this, ShareActivity.class);
			intent.putExtra("text", shareText);
			startActivity(intent);
			// Finishes right after starting the share screen, so going back does not return to
			// this result.
			finish();
			break;
		case R.id.closeDialogBtn:
			finish();
			break;
		}
	}

	/**
	 * Ranges are closed at the top: a speed equal to a limit belongs to the lower range. For
	 * example, 200000 is above 131072 and at most 524288, so it gives INTERVAL_1M_4M (2). A
	 * negative speed matches no branch and keeps the default INTERVAL_0_512KB.
	 */
	private BandWidthInterval getBandWidthIntervalBySpeed(long speed) {
		float bandWidthSpeed = speed;
		BandWidthInterval result = BandWidthInterval.INTERVAL_0_512KB;

		if (bandWidthSpeed >= CONVERT_BANDWIDTH_0
				&& bandWidthSpeed <= CONVERT_BANDWIDTH_512KB) {
			result = BandWidthInterval.INTERVAL_0_512KB;
		} else if (bandWidthSpeed > CONVERT_BANDWIDTH_512KB
				&& bandWidthSpeed <= CONVERT_BANDWIDTH_1M) {
			result = BandWidthInterval.INTERVAL_512KB_1M;
		} else if (bandWidthSpeed > CONVERT_BANDWIDTH_1M
				&& bandWidthSpeed <= CONVERT_BANDWIDTH_4M) {
			result = BandWidthInterval.INTERVAL_1M_4M;
		} else if (bandWidthSpeed > CONVERT_BANDWIDTH_4M
				&& bandWidthSpeed <= CONVERT_BANDWIDTH_8M) {
			result = BandWidthInterval.INTERVAL_4M_8M;
		} else if (bandWidthSpeed > CONVERT_BANDWIDTH_8M
				&& bandWidthSpeed <= CONVERT_BANDWIDTH_10M) {
			result = BandWidthInterval.INTERVAL_8M_10M;
		} else if (bandWidthSpeed > CONVERT_BANDWIDTH_10M
				&& bandWidthSpeed <= CONVERT_BANDWIDTH_20M) {
			result = BandWidthInterval.INTERVAL_10M_20M;
		} else if (bandWidthSpeed > CONVERT_BANDWIDTH_20M) {
			result = BandWidthInterval.INTERVAL_THAN_20M;
		}
		return result;
	}

	/**
	 * Each constant carries its index into the bandwidth label array.
	 */
	enum BandWidthInterval {
		INTERVAL_0_512KB(0), INTERVAL_512KB_1M(1), INTERVAL_1M_4M(2), INTERVAL_4M_8M(
				3), INTERVAL_8M_10M(4), INTERVAL_10M_20M(5), INTERVAL_THAN_20M(
				6);
		private int value;

		private BandWidthInterval(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Linear search over the seven constants; returns null when no constant has the given
		 * value.
		 */
		public static BandWidthInterval getObjectByValue(int value) {
			BandWidthInterval[] tStatusArray = BandWidthInterval.values();
			for (BandWidthInterval tStatus : tStatusArray) {
				if (tStatus.getValue() == value) {
					return tStatus;
				}
			}
			return null;
		}
	}

}

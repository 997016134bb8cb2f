/*
 * Runs one local media scan per intent on IntentService's worker thread, choosing the ScanUtil
 * method from the fileType extra and logging how long the scan took in milliseconds.
 */
package com.priviren.xcloud.widget.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.priviren.xcloud.util.ScanUtil;

public class ScanFileService extends IntentService {

	public ScanFileService() {
		super("ScanFileService");
	}
	
	public ScanFileService(String name){
		super(name);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String fileType = intent.getStringExtra("fileType");
		// A missing or empty fileType does nothing; an unknown value runs no scan but still logs a
		// timing.
		if(!TextUtils.isEmpty(fileType)){
			long start = System.currentTimeMillis();
			Log.i("xCloud","ScanFileService " + fileType);
			if("all".equals(fileType)){
				ScanUtil.scanAllLocalMedia(this);
			}else if("image".equals(fileType)){
				ScanUtil.scanLocalImage(this);
			}else if("video".equals(fileType)){
				ScanUtil.scanLocalVideo(this);
			}else if("audio".equals(fileType)){
				ScanUtil.scanLocalAudio(this);
			}
			long end = System.currentTimeMillis() - start;
			Log.i("xCloud","ScanFileService " + fileType + " \u6570\u636e\u5e93\u626b\u63cf\u8017\u65f6\uff1a\u3002\u3002\u3002 "+ end);
		}
	}
}

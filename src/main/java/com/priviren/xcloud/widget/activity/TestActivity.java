/*
 * Shows local photos grouped by month in a grid with sticky left-side headers. On create it scans
 * a fixed folder on a background thread. It copies each month group, sorts the groups newest first
 * and splits the newest group's files from the past seven days into a leading last-week group. The
 * result goes to the adapter. Pressing the menu key sends router connection and account queries
 * instead.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.LocalMonthMedia;
import com.priviren.xcloud.services.impl.RouterBaseService;
import com.priviren.xcloud.thirdparty.stickygridheaders.StickyGridHeadersLeftTitleGridView;
import com.priviren.xcloud.util.ScanUtil;
import com.priviren.xcloud.util.SystemUtil;
import com.priviren.xcloud.widget.adapter.LocalAlbumsTestAdapter;
import com.priviren.xcloud.widget.expand.XToast;
import com.priviren.xcloud.widget.service.LocalInspectService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TestActivity extends Activity {
	StickyGridHeadersLeftTitleGridView view;
	LocalAlbumsTestAdapter adpter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_layout);
		view = (StickyGridHeadersLeftTitleGridView) findViewById(R.id.albumsGridView);
		// The adapter starts with no data; initData supplies the list later.
		adpter = new LocalAlbumsTestAdapter(this,null,view);
		view.setAdapter(adpter);
		view.setVerticalScrollBarEnabled(true);
		view.setAreHeadersSticky(true);
		initData();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
        	// The menu key is consumed here; every other key goes to the default handling. The
        	// router is at the router address setting, else at the Wi-Fi's DHCP server.
        	String routerIp = System.getProperty(RouterBaseService.PROPERTY_ROUTER_ADDRESS,
        			SystemUtil.getDHCPInfo(this).getServerAddress()).split(":")[0];
        	ConnectionUtil.queryRouterConnInfoByBrodcastRemote(this, routerIp);
			ConnectionUtil.vertifyRouterAccountByBrodcastRemote(this, "root",
					ConnectionUtil.getDesEncrypt("54321"), routerIp);
            ret = true;
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void initData() {
		// While LocalInspectService is scanning, only a toast is shown and the grid stays empty.
		boolean isScanning = LocalInspectService.isScanning();
		if (isScanning) {
			XToast.showToast(R.string.scanning_file_tip, Toast.LENGTH_SHORT);
		} else {
			new Thread() {
				@Override
				public void run() {
					Map<String, LocalMonthMedia> localMonthMediaMap = ScanUtil
							.getInstance().getLocalMonthAlbumMapByFolder(
									"/mnt/sdcard/xCloud/photo");
					
					List<LocalMonthMedia> localMonthMediaList = new ArrayList<LocalMonthMedia>();
					try {
						if (localMonthMediaMap != null
								&& !localMonthMediaMap.isEmpty()) {
							for (LocalMonthMedia localMonthMedia : localMonthMediaMap
									.values()) {
								// Each month is cloned and given a new list holding the same
								// LocalFile objects, so later removals leave the scanned map's
								// lists untouched; the originals have their checked flag cleared.
								LocalMonthMedia localMonthMediaTemp = (LocalMonthMedia) localMonthMedia
										.clone();
								List<LocalFile> localFileListTemp = new ArrayList<LocalFile>();
								localMonthMediaTemp
										.setLocalFileList(localFileListTemp);
								for (LocalFile localFile : localMonthMedia
										.getLocalFileList()) {
									localFileListTemp.add(localFile);
								}
								localMonthMediaList.add(localMonthMediaTemp);
								localMonthMedia.setChecked(false);
							}
							sortFiles(localMonthMediaList);
						}
						if(!localMonthMediaList.isEmpty()) {
							LocalMonthMedia localMonthMedia = localMonthMediaList.get(0);
							Calendar cal = Calendar.getInstance();
							// The cutoff is now minus seven days, keeping the time of day. Run on
							// the 20th at 10:00, a file modified on the 14th counts as recent and
							// one from the 12th does not.
							cal.add(Calendar.DATE, -7);
							Date date = cal.getTime();
							List<LocalFile> localFiles = new ArrayList<LocalFile>();
							localFiles.addAll(localMonthMedia.getLocalFileList());
							List<LocalFile> localFileList = new ArrayList<LocalFile>();
							for(LocalFile localFile : localFiles) {
								if(localFile != null && localFile.getFile() != null) {
									long lastModified = localFile.getFile().lastModified();
									if (new Date(lastModified).after(date)) {
										localFileList.add(localFile);
									}
								}
							}
							// Null entries or entries without a file never count as recent, so any
							// such entry stops the whole group from being flagged.
							if(localFiles.size() == localFileList.size()) {// all the data is from last week
								localMonthMedia.setLastWeek(true);
							} else if (!localFileList.isEmpty()) {
								// Otherwise the recent files move to a new group placed first.
								// With 10 files of which 3 are recent, a group of 3 leads and the
								// month keeps 7.
								LocalMonthMedia weekLocalMothMedia = new LocalMonthMedia();
								weekLocalMothMedia.setLocalFileList(localFileList);
								weekLocalMothMedia.setLastWeek(true);
								for (LocalFile localFile : localFileList) {
									if (localFiles.contains(localFile)) {
										localFiles.remove(localFile);
									}
								}
								localMonthMedia.setLocalFileList(localFiles);
								localMonthMediaList.add(0, weekLocalMothMedia);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								XToast.showToast(R.string.load_img_error_tip,
										Toast.LENGTH_SHORT);
							}
						});
					}
					final List<LocalMonthMedia> finalLocalMonthMedia = localMonthMediaList;
					adpter.setDataAndUpdateUI(finalLocalMonthMedia);

				}
			}.start();
		}
	}
	/**
	 * Orders groups by create date, newest first, with equal dates kept together; a March group
	 * comes before a February one. Every group needs a non-null create date, or compare throws.
	 */
	public void sortFiles(List<LocalMonthMedia> localMonthMediaList) {
		Collections.sort(localMonthMediaList, new Comparator<LocalMonthMedia>() {
			@Override
			public int compare(LocalMonthMedia object1, LocalMonthMedia object2) {
				Date date1 = object1.getCreateDate();
				Date date2 = object2.getCreateDate();

				if (date1.after(date2)) {
					return -1;
				} else if (date1.before(date2)) {
					return 1;
				}
				return 0;
			}
		});
	}
}

/*
 * Keeps one shared instance that wraps an InspectFolderInfoSqLiteHelper and passes inspect-folder
 * record calls through to it. A null record or an empty path becomes -1, false or null without the
 * helper being called. Saving and deleting are synchronized on the instance, so two writes never
 * reach the helper at once; reads, counting and clearing are not synchronized.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.text.TextUtils;

import com.priviren.xcloud.database.InspectFolderInfoSqLiteHelper;
import com.priviren.xcloud.domain.InspectFolderInfo;

import java.util.List;

public class InspectFolderInfoUtil {

	private static InspectFolderInfoUtil inspectFolderInfoUtil;
	private InspectFolderInfoSqLiteHelper inspectFolderInfoSqLiteHelper;

	private InspectFolderInfoUtil(Context context) {
		inspectFolderInfoSqLiteHelper = new InspectFolderInfoSqLiteHelper(context);
	}

	/**
	 * The first call's context builds the helper; later calls return the same instance and ignore
	 * the context they pass.
	 */
	public static synchronized InspectFolderInfoUtil getInstance(Context context) {
		if (inspectFolderInfoUtil == null)
			inspectFolderInfoUtil = new InspectFolderInfoUtil(context);
		return inspectFolderInfoUtil;
	}

	/**
	 * 保存或更新监控文件夹信息
	 *
	 * @param inspectFolderInfo
	 * @return 为null时返回-1
	 */
	public synchronized long saveOrUpdateInspectFolderInfo(InspectFolderInfo inspectFolderInfo) {
		return inspectFolderInfo == null ? -1 : inspectFolderInfoSqLiteHelper.saveOrUpdateInspectFolderInfo(inspectFolderInfo);
	}

	public synchronized boolean deleteInspectFolderInfoByPath(String path) {
		return TextUtils.isEmpty(path) ? false : inspectFolderInfoSqLiteHelper.deleteInspectFolderInfoByPath(path);
	}

	public InspectFolderInfo getInspectFolderInfoByPath(String path) {
		return TextUtils.isEmpty(path) ? null : inspectFolderInfoSqLiteHelper.getInspectFolderInfoByPath(path);
	}

	public List<InspectFolderInfo> getAllInspectFolderInfos() {
		return inspectFolderInfoSqLiteHelper.getAllInspectFolderInfos();
	}

	public long getCount() {
		return inspectFolderInfoSqLiteHelper.getCount();
	}
	
	public boolean clearAll() {
		return inspectFolderInfoSqLiteHelper.clearAll();
	}
}

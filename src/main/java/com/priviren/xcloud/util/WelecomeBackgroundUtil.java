/*
 * Keeps the welcome screen background image in step with a server named by a system property.
 * autoUpdateWelecomeBackground starts a background thread that asks getUpdateInfo for the current
 * image's md5 and url for the system language. It compares that md5 with one stored in
 * SimplePreferences and, when needed, downloads the image to a temp file that replaces the
 * language's file once the download finishes. The static autoUpdateThread is shared between calls,
 * so a new check starts only when none is running.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.priviren.xcloud.Global;
import com.priviren.xcloud.type.Language;
import com.priviren.xcloud.type.NetworkType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class WelecomeBackgroundUtil {

	/**
	 * 设置项：欢迎界面背景图片服务器的地址（如 http://host:port），未设置时不更新
	 */
	public static final String PROPERTY_BANNER_SERVER = "xcloud.banner.server";

	private static Thread autoUpdateThread;
	
	public static void autoUpdateWelecomeBackground(final Context context) {
		// 没有设置服务器时不更新
		if (TextUtils.isEmpty(System.getProperty(PROPERTY_BANNER_SERVER))) {
			return;
		}
		// A thread is made on the first call whatever the network; after that, a new one starts
		// only when the last has ended and some network is up, so calls made while a check runs do
		// nothing.
		if (autoUpdateThread == null || (!autoUpdateThread.isAlive() && Global.getInstance().getNetworkType() != NetworkType.NETWORK_TYPE_NONE)) {
			autoUpdateThread = new Thread() {
				@Override
				public void run() {
					try {
						Map<String, String> updateInfoMap = getUpdateInfo();
						String md5 = updateInfoMap.get("md5");
						String url = updateInfoMap.get("url");

						//获取语言
						Language language = SystemUtil.getSystemLanguage(Language.EN);
						//获取缓存的md5，显示文件
						String sharedMD5 = "";
						String sharedKey = "";
						File file;
						// Each language has its own image file and its own stored md5 key, so a
						// language switch compares against that language's image; any language
						// other than ZH and TW uses the en file and key.
						switch (language) {
						case ZH:
							sharedMD5 = SimplePreferences.getValue(context, "welcome_background_zh_md5", "");
							sharedKey = "welcome_background_zh_md5";
							file = new File(FileUtil.getSDCardPath() + "/xCloud/.res" + File.separator + "welcome_background_zh");
							break;
						case TW:
							sharedMD5 = SimplePreferences.getValue(context, "welcome_background_tw_md5", "");
							sharedKey = "welcome_background_tw_md5";
							file = new File(FileUtil.getSDCardPath() + "/xCloud/.res" + File.separator + "welcome_background_tw");
							break;
						default:
							sharedMD5 = SimplePreferences.getValue(context, "welcome_background_en_md5", "");
							sharedKey = "welcome_background_en_md5";
							file = new File(FileUtil.getSDCardPath() + "/xCloud/.res" + File.separator + "welcome_background_en");
							break;
						}

						if (!"".equals(md5) && !"".equals(url)) {//服务器返回了图片信息
							boolean isNeedUpdate = false;
							// An update is needed when the file is missing, or when it exists but
							// the md5 saved after its last download differs from the server's.
							if (file.exists()) {
								if (!sharedMD5.equals(md5)) {
									isNeedUpdate = true;
								}
							} else {
								isNeedUpdate = true;
							}

							if (isNeedUpdate) {//需要更新文件
								final File finalFile = file;
								// The download goes to a separate _temp file, so the shown file is
								// replaced only after a whole download finishes, and the md5 is
								// stored only then.
								File tempFile = new File(file.getAbsolutePath() + "_temp");
								final String finalSharedKey = sharedKey;
								HttpUtil.downloadFileAsyn(url, tempFile.getAbsolutePath(), true, new HttpUtil.OnDownloadFileListener() {
									@Override
									public void onDownloadFileStart(String netFile, File file, long fileSize) {
									}

									@Override
									public void onDownloadingFile(String netFile, long totalSize, long downloadIndex) {
									}

									@Override
									public void onDownloadFileStop(String netFile, File file, long downloadedSize) {
									}

									@Override
									public void onDownloadFileFinish(String netFile, File downloadedFile) {
										if (finalFile.exists()) {//删除原有的文件
											finalFile.delete();
										}
										//重命名
										downloadedFile.renameTo(new File(finalFile.getAbsolutePath()));

										SimplePreferences.setValue(context, finalSharedKey, md5);
										Log.d("xCloud", "\u6b22\u8fce\u754c\u9762\u80cc\u666f\u56fe\u7247\u66f4\u65b0\u5b8c\u6210");
									}

									@Override
									public void onDownloadError(String netFile) {
										Log.d("xCloud", "\u6b22\u8fce\u754c\u9762\u80cc\u666f\u56fe\u7247\u66f4\u65b0\u51fa\u9519");
									}
								});
							}
						} else {//服务器没有图片，删除本地背景图片
							file.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			autoUpdateThread.start();
		}
	}

	/**
	 * 获取欢迎界面背景图片的更新信息
	 * 
	 * @return 包含md5和url的Map，失败时为空
	 */
	static Map<String, String> getUpdateInfo() {
		// The map starts empty and is returned that way when no server is set, the response is
		// empty, or the request or JSON parsing throws; a caller then gets null for both keys.
		Map<String, String> resultMap = new HashMap<String, String>();
		String server = System.getProperty(PROPERTY_BANNER_SERVER);
		if (TextUtils.isEmpty(server)) {
			return resultMap;
		}
		try {
			//获取语言
			Language language = SystemUtil.getSystemLanguage(Language.EN);
			String lan = "";
			switch (language) {
			case ZH:
				lan = "cn";
				break;
			case TW:
				lan = "tw";
				break;
			default:
				lan = "en";
				break;
			}

			//构造form参数
			Map<String, String> requestParamMap = new HashMap<String, String>();
			// The form sends the language code as L (cn, tw or en) and a fixed Type of 1.
			requestParamMap.put("L", lan);
			requestParamMap.put("Type", "1");
			//进行post请求，返回结果
			String result = HttpUtil.httpPost(server + "/app/androidbanner.html", requestParamMap);
			if (!TextUtils.isEmpty(result)) {
				Log.d("xCloud", "\u83b7\u53d6\u6b22\u8fce\u754c\u9762\u7684\u56fe\u7247\u6570\u636e:" + result);

				// getString throws when md5 or url is absent, so the map gets both keys or
				// neither.
				JSONObject resultData = new JSONObject(result.trim());
				String md5 = resultData.getString("md5");
				String url = resultData.getString("url");

				resultMap.put("md5", md5);
				resultMap.put("url", url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultMap;
	}
}

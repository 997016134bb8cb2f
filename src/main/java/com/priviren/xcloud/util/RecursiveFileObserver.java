/*
 * Watches a folder tree for finished image and video files by running one FileObserver per
 * directory, since each observer only sees its own folder. startWatching walks the tree once;
 * after that, new subdirectories get observers as their events arrive, and each qualifying file
 * goes to a snapshot of the listeners along with the root path. stopWatching stops and forgets
 * every observer, so a later start walks the tree again.
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.os.FileObserver;

import com.priviren.xcloud.interfaces.OnFileObserverListener;
import com.priviren.xcloud.type.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 监听文件夹（可包括子文件夹）中新写入的图片和视频文件
 */
public class RecursiveFileObserver {

	/**
	 * 监听的事件：文件写完、移入文件、新建文件夹
	 */
	private static final int EVENT_MASK = FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE;

	private final String path;
	private final boolean isObserverChild;
	/**
	 * Maps an absolute folder path to its observer; the key check keeps a folder from being
	 * watched twice, even if startWatching is called again.
	 */
	private final Map<String, SingleFileObserver> observerMap = new HashMap<String, SingleFileObserver>();
	private final List<OnFileObserverListener> onFileObserverListenerList = new ArrayList<OnFileObserverListener>();

	/**
	 * @param path            监听的文件夹
	 * @param isObserverChild 是否同时监听子文件夹
	 */
	public RecursiveFileObserver(Context context, String path, boolean isObserverChild) {
		this.path = path;
		this.isObserverChild = isObserverChild;
	}

	public void addFileObserverListener(OnFileObserverListener listener) {
		synchronized (onFileObserverListenerList) {
			if (listener != null && !onFileObserverListenerList.contains(listener)) {
				onFileObserverListenerList.add(listener);
			}
		}
	}

	public void removeFileObserverListener(OnFileObserverListener listener) {
		synchronized (onFileObserverListenerList) {
			onFileObserverListenerList.remove(listener);
		}
	}

	/**
	 * 开始监听
	 */
	public synchronized void startWatching() {
		watchFolder(new File(path));
	}

	/**
	 * 停止监听
	 */
	public synchronized void stopWatching() {
		for (SingleFileObserver observer : observerMap.values()) {
			observer.stopWatching();
		}
		observerMap.clear();
	}

	private synchronized void watchFolder(File folder) {
		// Runs on the caller's thread at start and on observer event threads afterwards; the
		// method lock keeps the map consistent between them.
		if (folder == null || !folder.isDirectory() || observerMap.containsKey(folder.getAbsolutePath())) {
			return;
		}
		SingleFileObserver observer = new SingleFileObserver(folder.getAbsolutePath());
		observerMap.put(folder.getAbsolutePath(), observer);
		observer.startWatching();
		if (isObserverChild) {
			File[] children = folder.listFiles();
			if (children != null) {
				for (File child : children) {
					// Hidden folders are skipped here, and likewise for folders created later.
					if (child.isDirectory() && !child.isHidden()) {
						watchFolder(child);
					}
				}
			}
		}
	}

	private void onNewFile(String filePath) {
		File file = new File(filePath);
		if (file.isDirectory()) {
			if (isObserverChild && !file.isHidden()) {
				watchFolder(file);
			}
			return;
		}
		FileType fileType = FileType.getFileType(filePath);
		if (fileType != FileType.IMAGE && fileType != FileType.VIDEO) {
			return;
		}
		List<OnFileObserverListener> listeners;
		synchronized (onFileObserverListenerList) {
			listeners = new ArrayList<OnFileObserverListener>(onFileObserverListenerList);
		}
		for (OnFileObserverListener listener : listeners) {
			try {
				// The third argument is the root folder given to the constructor, not the
				// subfolder that holds the file.
				listener.onNewFileCreate(fileType, filePath, path);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 监听一个文件夹
	 */
	private class SingleFileObserver extends FileObserver {

		private final String folderPath;

		SingleFileObserver(String folderPath) {
			super(folderPath, EVENT_MASK);
			this.folderPath = folderPath;
		}

		@Override
		public void onEvent(int event, String name) {
			if (name == null) {
				return;
			}
			// Masking with ALL_EVENTS drops extra flag bits such as the directory flag, so the
			// comparison with CREATE still matches.
			int type = event & FileObserver.ALL_EVENTS;
			String filePath = folderPath + File.separator + name;
			if (type == FileObserver.CREATE) {
				// 新建的文件要等写完（CLOSE_WRITE）才处理，这里只处理新建的文件夹
				if (new File(filePath).isDirectory()) {
					onNewFile(filePath);
				}
			} else {
				// CLOSE_WRITE and MOVED_TO land here; a directory moved in is picked up by
				// onNewFile as a new folder to watch.
				onNewFile(filePath);
			}
		}
	}
}

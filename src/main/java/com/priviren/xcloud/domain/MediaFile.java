/*
 * A play-list entry built from a RemoteFile or a LocalFile. The constructor copies the path, the
 * name and the directory flag, so later changes to the source are not seen. Parent and child links
 * and the checked, playing and error flags are set from outside, and getPlayPath picks between an
 * address from XCloudHttpServer and the plain path.
 */
package com.priviren.xcloud.domain;

import com.priviren.xcloud.correspondence.XCloudHttpServer;

import java.util.List;

/**
 * 媒体文件：an entry of the music and video lists and of the play queue, a file of the phone or
 * of the connected device (isRemotePath). A remote file is played through the app's local HTTP
 * server; a local one by its path. The root of a remote media list has no path and no name.
 */
public class MediaFile extends Domain {

	private static final long serialVersionUID = 1L;

	/** 列表返回时恢复的第一个可见位置 */
	public int listviewFirstPosition;

	private String absolutePath;
	private String musicName;
	private boolean isDirectory;
	private boolean isRemotePath;
	private RemoteFile remoteFile;
	private MediaFile parent;
	private List<MediaFile> childList;
	private boolean isChecked;
	/** 正在播放 */
	private boolean isPlay;
	/** 播放出错 */
	private boolean isErr;

	/**
	 * Leaves the path null and isRemotePath false, so getPlayPath returns null.
	 */
	public MediaFile() {
		super();
	}

	public MediaFile(RemoteFile remoteFile) {
		// Keeps the RemoteFile itself besides the copied values; a null argument throws
		// NullPointerException on the next line.
		super();
		this.remoteFile = remoteFile;
		this.absolutePath = remoteFile.getAbsolutePath();
		this.musicName = remoteFile.getName();
		this.isDirectory = remoteFile.isDirectory();
		this.isRemotePath = true;
	}

	public MediaFile(LocalFile localFile) {
		super();
		// Reads through localFile.getFile(), which must not be null. isDirectory asks the file
		// system at this moment, and remoteFile stays null for a local entry.
		this.absolutePath = localFile.getFile().getAbsolutePath();
		this.musicName = localFile.getFile().getName();
		this.isDirectory = localFile.getFile().isDirectory();
		this.isRemotePath = false;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	/**
	 * The file name, with its suffix.
	 */
	public String getMusicName() {
		return musicName;
	}

	/**
	 * What a player opens: the local HTTP address of a remote file, the path of a local one.
	 */
	public String getPlayPath() {
		// A remote entry without a path skips the URL builder and returns null through the last
		// line.
		if (isRemotePath && absolutePath != null) {
			return XCloudHttpServer.getLocalHttpDownloadUrlByPath(absolutePath, true);
		}
		return absolutePath;
	}

	public boolean isRemotePath() {
		return isRemotePath;
	}

	public RemoteFile getRemoteFile() {
		return remoteFile;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public MediaFile getParent() {
		return parent;
	}

	public void setParent(MediaFile parent) {
		this.parent = parent;
	}

	public List<MediaFile> getChildList() {
		return childList;
	}

	public void setChildList(List<MediaFile> childList) {
		this.childList = childList;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isPlay() {
		return isPlay;
	}

	public void setPlay(boolean isPlay) {
		this.isPlay = isPlay;
	}

	public boolean isErr() {
		return isErr;
	}

	public void setErr(boolean isErr) {
		this.isErr = isErr;
	}

	@Override
	public String toString() {
		return "MediaFile [absolutePath=" + absolutePath + ", isRemotePath=" + isRemotePath + "]";
	}
}

/*
 * A mutable bean filled by setters from a device listing, with parent and childList forming an
 * in-memory tree. Setting one link does not set the other, and listviewFirstPosition is public so
 * a list screen can write it directly.
 */
package com.priviren.xcloud.domain;

import com.priviren.xcloud.type.RemoteFileType;

import java.util.List;

/**
 * 远程文件：a file or folder on the connected device. A folder keeps the children listed last and
 * the folder it was listed from, so going back needs no new request. A file shared by another
 * account carries the share key (the sharing device's UUID) it is reached through.
 */
public class RemoteFile extends Domain {

	private static final long serialVersionUID = 1L;

	/** 列表返回时恢复的第一个可见位置 */
	public int listviewFirstPosition;

	private String name;
	private String absolutePath;
	private long size;
	/**
	 * isDirectory and size are set independently; nothing here keeps a folder's size at 0.
	 */
	private boolean isDirectory;
	private boolean isHidden;
	private RemoteFileType remoteFileType;
	/** 修改时间，设备给出的文本 */
	private String modifyTime;
	private String shareKey;
	private RemoteFile parent;
	/**
	 * Null until a listing is stored, which tells a folder never listed apart from an empty one,
	 * whose list is empty.
	 */
	private List<RemoteFile> childList;
	private boolean isChecked;

	public RemoteFile() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public RemoteFileType getRemoteFileType() {
		return remoteFileType;
	}

	public void setRemoteFileType(RemoteFileType remoteFileType) {
		this.remoteFileType = remoteFileType;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	/**
	 * Kept as text, so it is never parsed or compared as a time here.
	 */
	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getShareKey() {
		return shareKey;
	}

	public void setShareKey(String shareKey) {
		this.shareKey = shareKey;
	}

	public RemoteFile getParent() {
		return parent;
	}

	public void setParent(RemoteFile parent) {
		this.parent = parent;
	}

	public List<RemoteFile> getChildList() {
		return childList;
	}

	public void setChildList(List<RemoteFile> childList) {
		this.childList = childList;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	@Override
	public String toString() {
		// Leaves out parent and childList, so printing a node never walks the tree.
		return "RemoteFile [absolutePath=" + absolutePath + ", isDirectory=" + isDirectory + ", size=" + size + "]";
	}
}

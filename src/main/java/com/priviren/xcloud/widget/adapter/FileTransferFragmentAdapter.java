/*
 * Supplies the two pages of a file-transfer pager, the local transfer page at index 0 and the
 * remote one at index 1. Both fragments are built once in the constructor and kept in a list, and
 * getItem hands back those same instances. refreshRemoteViews passes a refresh request to the
 * remote fragment held in a field.
 */
package com.priviren.xcloud.widget.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.priviren.xcloud.widget.fragment.LocalFileTransferFragment;
import com.priviren.xcloud.widget.fragment.RemoteFileTransferFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件传送列表适配器
 * 
 */
public class FileTransferFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * These indexes match the order initFragments adds the fragments, so the two must change
	 * together.
	 */
	public static final int LOCAL_INDEX = 0;
	public static final int REMOTE_INDEX = 1;
	private List<Fragment> fileTransferFragments = new ArrayList<Fragment>();
	private LocalFileTransferFragment localFileTransferFragment;
	private RemoteFileTransferFragment remoteFileTransferFragment;

	/**
	 * 构造函数
	 * 
	 * @param fm
	 *            Fragment管理器
	 */
	public FileTransferFragmentAdapter(FragmentManager fm) {
		super(fm);
		// The fragments must exist before the pager first asks for getCount or getItem.
		initFragments();
	}

	/**
	 * 初始化页面列表
	 */
	private void initFragments() {
		localFileTransferFragment = new LocalFileTransferFragment();
		remoteFileTransferFragment = new RemoteFileTransferFragment();
		fileTransferFragments.add(localFileTransferFragment);
		fileTransferFragments.add(remoteFileTransferFragment);
	}

	@Override
	public int getCount() {
		return fileTransferFragments == null ? 0 : fileTransferFragments.size();
	}

	@Override
	public Fragment getItem(int pos) {
		// Returns the stored instance for the position; a position other than 0 or 1 makes
		// List.get throw.
		return fileTransferFragments == null ? null : fileTransferFragments.get(pos);
	}

	/**
	 * 刷新远程界面
	 */
	public void refreshRemoteViews() {
		if (remoteFileTransferFragment != null) {
			remoteFileTransferFragment.refreshViews();
		}
	}
}

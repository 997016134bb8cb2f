/*
 * Shows RemoteFile entries as rows with a folder or video icon and lets the user pick files for
 * download while an edit mode is on. Each RemoteFile carries its own check flag, and checkedCount
 * and isAllChoose are tallies kept beside it by changeCheckBox and chooseAllFile. setEditModel
 * switches the mode and animates an optional bottom layout in or out; leaving the mode unchecks
 * every entry and zeroes both tallies. changeCheckBox works only after setEditModel(true), and
 * every redraw is posted through updateUI to the Handler's thread.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;

import java.util.ArrayList;
import java.util.List;

public class RemoteVideosAdapter extends BaseAdapter {

	private List<RemoteFile> remoteFileList;

	private ListView listView;
	private Context context;

	private LayoutInflater layoutInflater;

	private RelativeLayout bottomLayout;

	/**
	 * Gates changeCheckBox and resetCheck; it changes only through setEditModel.
	 */
	private boolean isEditModel = false;

	private final Handler mHandler = new Handler();
	/**
	 * Tally of checked files, moved by changeCheckBox and chooseAllFile and zeroed when edit mode
	 * ends.
	 */
	private int checkedCount;
	private float singleTransparency = 0;

	public RemoteVideosAdapter(List<RemoteFile> remoteFileList, ListView listView, Context context, RelativeLayout bottomLayout) {
		this.remoteFileList = remoteFileList;
		this.listView = listView;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.bottomLayout = bottomLayout;
	}

	@Override
	public int getCount() {
		return (this.remoteFileList == null) ? 0 : this.remoteFileList.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		return (this.remoteFileList == null) ? null : this.remoteFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (convertView == null) {

			holder = new ViewHolder();

			convertView = this.layoutInflater.inflate(R.layout.remote_file_item_layout, null);

			holder.layout = (RelativeLayoutExp) convertView.findViewById(R.id.itemLayout);
			holder.textView = (TextView) convertView.findViewById(R.id.fileName);
			holder.floderMark = (ImageView) convertView.findViewById(R.id.floderMark);
			holder.fileTypeImage = (ImageView) convertView.findViewById(R.id.fileTypeImg);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.fileCBox);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Reset on every bind because recycled rows may still show the folder mark or checkbox of
		// an earlier entry.
		holder.floderMark.setVisibility(View.GONE);
		holder.checkBox.setVisibility(View.GONE);
		
		// Row 0 gets the smallest value and the last row the largest: with 4 entries the step is
		// 150/5 = 30, giving 30, 60, 90 and 120.
		singleTransparency = 150.0F / (remoteFileList.size() + 1);
		holder.layout.setTransparency(Math.round((position + 1) * singleTransparency));

		if (position >= 0 && position <= getCount() - 1) {

			RemoteFile remoteFile = (RemoteFile) getItem(position);
			if (remoteFile != null) {

				String name = remoteFile.getName();
				String path = remoteFile.getAbsolutePath();
				boolean isCheck = remoteFile.isChecked();

				holder.textView.setText(name);
				// Folders only get the folder icon and mark; the checkbox logic applies to files
				// alone.
				if (remoteFile.isDirectory()) {

					holder.fileTypeImage.setImageResource(R.drawable.folder_type);
					holder.floderMark.setVisibility(View.VISIBLE);

				} else {

					holder.fileTypeImage.setImageResource(R.drawable.video_type);
					// Tags the checkbox with the file path of the entry this row now shows.
					holder.checkBox.setTag(path);
					if (isCheck) {
						// 设置文件被选中，并显示选择框
						holder.checkBox.setChecked(true);
						holder.checkBox.setVisibility(View.VISIBLE);
					} else {
						// 设置文件未被选中，隐藏选择框
						holder.checkBox.setChecked(false);
						holder.checkBox.setVisibility(View.GONE);
					}
				}
			}
		}

		return convertView;

	}

	public boolean isEditModel() {
		return this.isEditModel;
	}

	public void setEditModel(boolean isEdit) {
		// A repeated request for the current mode returns before any flags or animations change.
		if (isEdit == this.isEditModel) {
			return;
		}
		if (!isEdit) {
			for (RemoteFile rf : remoteFileList) {
				rf.setChecked(false);
			}
			// Leaving edit mode also zeroes the tally and the all-chosen flag, so both match the
			// flags just cleared on every entry.
			checkedCount = 0;
			isAllChoose = false;
			if (this.bottomLayout != null) {
				Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.menu_anim_out);
				this.bottomLayout.setAnimation(animation);
				this.bottomLayout.setVisibility(View.GONE);
			}
		} else {
			// The layout is made visible before the in animation is attached; on the way out the
			// animation is set before hiding it.
			if (this.bottomLayout != null) {
				this.bottomLayout.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.menu_anim_in);
				this.bottomLayout.setAnimation(animation);
			}
		}
		this.isEditModel = isEdit;
	}

	public int getCheckedCount() {
		return checkedCount;
	}

	/**
	 * Acts only in edit mode; setEditModel(false) does the unchecking and counter reset, then a
	 * redraw is posted.
	 */
	public void resetCheck() {
		if (isEditModel) {
			checkedCount = 0;
			setEditModel(false);
			updateUI();
		}
	}

	/**
	 * Replaces the held list's contents in place with clear then addAll; a null argument is
	 * ignored.
	 */
	public synchronized void setDataAndUpdateUI(List<RemoteFile> dataList) {
		if (dataList != null) {
			this.remoteFileList.clear();
			this.remoteFileList.addAll(dataList);
			updateUI();
		}
	}

	/**
	 * Posts notifyDataSetChanged so it runs on the Handler's thread after the caller returns.
	 */
	private void updateUI() {
		mHandler.post(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * 获取需要下载的文件列表
	 */
	public List<RemoteFile> getDownloadRemoteFile(){
		// Collects files whose flag is set, reading the flags rather than checkedCount.
		List<RemoteFile> checkedFiles = new ArrayList<RemoteFile>();
		for (RemoteFile remoteFile : remoteFileList) {
			if(remoteFile.isChecked()){
				checkedFiles.add(remoteFile);
			}
		}
		return checkedFiles;
	}

	public void changeCheckBox(int position) {
		// Ignored outside edit mode or for negative positions; otherwise flips one entry's flag
		// and moves the tally to match.
		if(position>=0 && isEditModel){
			RemoteFile remoteFile = remoteFileList.get(position);
			if (remoteFile.isChecked()) {
				remoteFile.setChecked(false);
				--checkedCount;
			} else {
				remoteFile.setChecked(true);
				++checkedCount;
			}
			updateUI();
		}
	}
	
	/**
	 * Whether the last chooseAllFile call selected all files; cleared when edit mode ends.
	 */
	private boolean isAllChoose = false;

	public boolean isAllChoose() {
		return isAllChoose;
	}

	/**
	 * Changes the tally only per file whose flag differs from isChoose: with 5 files of which 2
	 * are checked, choosing all adds 3 and clearing all subtracts 5. Folders are skipped, and a
	 * call repeating the current isAllChoose value returns early.
	 */
	public void chooseAllFile(boolean isChoose) {
		if (isAllChoose == isChoose) {
			return;
		}
		for (RemoteFile remoteFile : remoteFileList) {
			if (!remoteFile.isDirectory()) {
				if (remoteFile.isChecked() != isChoose) {
					checkedCount += isChoose ? 1 : -1;
				}
				remoteFile.setChecked(isChoose);
			}
		}
		updateUI();
		isAllChoose = isChoose;
	}

	/**
	 * Holds a row's child views and is stored as the row's tag.
	 */
	private class ViewHolder {
		RelativeLayoutExp layout;
		TextView textView;
		ImageView floderMark;
		ImageView fileTypeImage;
		CheckBox checkBox;
	}

}

/*
 * Binds a list of RemoteFile entries to ListView rows, choosing each row's icon, size text, folder
 * mark and checkbox from the entry's directory flag, its name-derived type and its checked flag.
 * Selection lives on the RemoteFile objects themselves, while checkedCount is a running tally kept
 * by checkAll, resetCheck and changeCheckBox; getCheckedFileList reads the flags directly. Each
 * method that changes data or checks ends with updateUI, which posts notifyDataSetChanged through
 * a Handler. The list given to the constructor is kept and mutated in place by the add and set
 * methods.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class RemoteFileListAdapter extends BaseAdapter {

	/**
	 * Running tally of checked entries, moved by checkAll, resetCheck and changeCheckBox rather
	 * than recomputed from the flags.
	 */
	private int checkedCount;
	private Context context;

	private ListView listView;
	private List<RemoteFile> dataList;
	private LayoutInflater inflater;
	/**
	 * Bound to the Looper of the thread that constructs the adapter, so updateUI's notifications
	 * run on that thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Per-row step for the layout transparency, recomputed in every getView from the current list
	 * size.
	 */
	private float singleTransparency = 0;

	public RemoteFileListAdapter(Context context, List<RemoteFile> dataList,
			ListView listView) {
		// A null list is rejected up front because the add and set methods call addAll and clear
		// on this list directly.
		if (dataList == null) {
			throw new RuntimeException();
		}

		this.context = context;
		this.listView = listView;
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return dataList != null ? dataList.size() : 0;
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder itemHolder;
		if (convertView == null) {
			// Inflated only when no recycled view is offered; the ItemHolder stored as the tag
			// spares repeated findViewById calls on reuse.
			convertView = inflater.inflate(R.layout.remote_file_list_item, null);
			itemHolder = new ItemHolder();
			itemHolder.layout = (RelativeLayoutExp) convertView.findViewById(R.id.remoteFileLayout);
			itemHolder.remoteFileIcon = (ImageView) convertView.findViewById(R.id.remoteFileIcon);
			itemHolder.remoteFileFolderMark = (ImageView) convertView.findViewById(R.id.remoteFileFolderMark);
			itemHolder.remoteFileName = (TextView) convertView.findViewById(R.id.remoteFileName);
			itemHolder.remoteFileSize = (TextView) convertView.findViewById(R.id.remoteFileSize);
			itemHolder.remoteFileCheckBox = (CheckBox) convertView.findViewById(R.id.remoteFileCheckBox);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}
		
		// Spreads values from just above 0 to just under 150 over the rows: with 5 items the step
		// is 150/6 = 25, so position 0 gets 25 and position 4 gets 125.
		singleTransparency = 150.0F / (dataList.size() + 1);
		itemHolder.layout.setTransparency(Math.round((position + 1) * singleTransparency));

		if (position >= 0 && position <= getCount() - 1) {
			RemoteFile remoteFile = (RemoteFile) getItem(position);
			// Both start out INVISIBLE because a recycled row may still show the folder mark or
			// size of the entry it held before.
			itemHolder.remoteFileFolderMark.setVisibility(View.INVISIBLE);
			itemHolder.remoteFileSize.setVisibility(View.INVISIBLE);

			if (remoteFile.isDirectory()) {
				itemHolder.remoteFileFolderMark.setVisibility(View.VISIBLE);
			} else {
				itemHolder.remoteFileSize.setText(FileUtil.formateFileSizeUnit(remoteFile.getSize()));
				itemHolder.remoteFileSize.setVisibility(View.VISIBLE);
			}
			itemHolder.remoteFileName.setText(remoteFile.getName());

			setRemoteFileIcon(remoteFile, itemHolder.remoteFileIcon);

			// A checked row shows the checkbox in place of the size text; an unchecked row drops
			// the checkbox from layout with GONE.
			if (remoteFile.isChecked()) {
				itemHolder.remoteFileCheckBox.setChecked(true);
				itemHolder.remoteFileCheckBox.setVisibility(View.VISIBLE);
				itemHolder.remoteFileSize.setVisibility(View.INVISIBLE);
			} else {
				itemHolder.remoteFileCheckBox.setChecked(false);
				itemHolder.remoteFileCheckBox.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Folders get the folder drawable; files are classified by FileType from the name, documents
	 * further by DocumentType, and anything unmatched falls back to others_type.
	 */
	private void setRemoteFileIcon(RemoteFile remoteFile, ImageView imgView) {
		if (remoteFile == null || imgView == null) {
			return;
		}
		
		if (remoteFile.isDirectory()) {
			imgView.setImageResource(R.drawable.folder_type);
			return;
		}
		
		FileType type = FileType.getFileType(remoteFile.getName());
		DocumentType itemType;
		switch (type) {
		case IMAGE:
			String path = remoteFile.getAbsolutePath();
			// Records on the view which image path it is now bound to.
			imgView.setTag(path);
			// Only an already cached thumbnail is shown; otherwise, or when the loader returns
			// null, the no_pic_bg placeholder is set, so a recycled row never keeps another file's
			// picture.
			if (AsyncThumbnailLoader.getInstance(context).hasCacheFile(path)) {
				Drawable d = AsyncThumbnailLoader.getInstance(context).loadDrawable(path, null);
				if (d != null) {
					imgView.setImageDrawable(d);
				} else {
					imgView.setImageResource(R.drawable.no_pic_bg);
				}
			} else {
				imgView.setImageResource(R.drawable.no_pic_bg);
			}
			break;
		case AUDIO:
			imgView.setImageResource(R.drawable.music_type);
			break;
		case VIDEO:
			imgView.setImageResource(R.drawable.video_type);
			break;
		case DOCUMENT:
			itemType = DocumentType.getDocumentType(remoteFile.getName());
			switch (itemType) {
			case EXCEL:
				imgView.setImageResource(R.drawable.excel_type);
				break;
			case WORD:
				imgView.setImageResource(R.drawable.word_type);
				break;
			case PDF:
				imgView.setImageResource(R.drawable.pdf_type);
				break;
			case PPT:
				imgView.setImageResource(R.drawable.ppt_type);
				break;
			default:
				imgView.setImageResource(R.drawable.others_type);
				break;
			}
			break;
		case INSTALLPACKAGE:
			imgView.setImageResource(R.drawable.others_type);
			break;
		default:
			imgView.setImageResource(R.drawable.others_type);
			break;
		}
	}

	/**
	 * Builds a new list from the flags on the entries, not from checkedCount.
	 */
	public List<RemoteFile> getCheckedFileList() {
		List<RemoteFile> tempList = new ArrayList<RemoteFile>();
		for (RemoteFile rf : dataList) {
			if (rf.isChecked()) {
				tempList.add(rf);
			}
		}
		return tempList;
	}

	public int getCheckedCount() {
		return checkedCount;
	}

	/**
	 * Checks every non-directory entry and sets the tally to their number, e.g. 3 files and 2
	 * folders give 3; folders keep whatever flag they had.
	 */
	public void checkAll() {
		checkedCount = 0;
		for (RemoteFile item : dataList) {
			if (!item.isDirectory()) {
				item.setChecked(true);
				++checkedCount;
			}
		}
		updateUI();
	}

	/**
	 * Clears the flag on every entry, folders included, then zeroes the tally.
	 */
	public void resetCheck() {
		for (RemoteFile item : dataList) {
			item.setChecked(false);
		}
		checkedCount = 0;
		updateUI();
	}

	/**
	 * Toggles one entry and moves the tally by one in the same direction; positions outside the
	 * list are ignored and post no redraw.
	 */
	public void changeCheckBox(int position) {
		if (position >= 0 && position <= getCount() - 1) {

			RemoteFile remoteFile = dataList.get(position);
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
	 * Appends to the held list; a null argument is ignored and posts no redraw.
	 */
	public void addDataAndUpdateUI(List<RemoteFile> dataList) {
		if (dataList != null) {
			this.dataList.addAll(dataList);
			updateUI();
		}
	}

	/**
	 * Replaces the held list's contents in place with clear then addAll, keeping the same list
	 * object.
	 */
	public void setDataAndUpdateUI(List<RemoteFile> dataList) {
		if (dataList != null) {
			this.dataList.clear();
			this.dataList.addAll(dataList);
			updateUI();
		}
	}

	/**
	 * Posts instead of calling notifyDataSetChanged directly, so the ListView is told later on the
	 * Handler's thread rather than inside the caller.
	 */
	private void updateUI() {
		mHandler.post(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Holds a row's child views; getView stores it as the inflated view's tag.
	 */
	public static final class ItemHolder {
		RelativeLayoutExp layout;
		ImageView remoteFileIcon;
		ImageView remoteFileFolderMark;
		TextView remoteFileName;
		TextView remoteFileSize;
		CheckBox remoteFileCheckBox;
	}
}

/*
 * Shows a ListView of remote shared files and tracks which of them the user has checked. getView
 * fills recycled rows through an ItemHolder: a folder mark for directories, a formatted size for
 * files, a type icon or cached thumbnail, and a checkbox shown only for files while the owning
 * XCloudSharedFileBrowseActivity is in edit mode. Check state lives on each RemoteFile, while
 * checkedCount keeps the running total that is pushed to the activity's counter text. List
 * contents change only inside Runnables handed to ThreadUtils.runOnUIThread with the adapter's
 * Handler.
 */
package com.priviren.xcloud.widget.adapter;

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
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.activity.XCloudSharedFileBrowseActivity;

import java.util.ArrayList;
import java.util.List;

public class XCloudShareFileAdapter extends BaseAdapter implements AdapterInterface
{
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Backing rows; each RemoteFile also carries its own checked flag, which getView reads back
	 * whenever a row is drawn.
	 */
	private List<RemoteFile> dataList;
	private ListView listView;
	/**
	 * Running count of checked items, moved by changeCheckBox, checkAll and resetCheck and zeroed
	 * when data is replaced or cleared; addDataAndUpdateUI leaves it unchanged.
	 */
	private int checkedCount;
	
	/**
	 * Prefix of each row checkbox's tag, e.g. position 4 becomes "CheckBox4", so updateCheckBoxUI
	 * can find that row's box with findViewWithTag.
	 */
	private final String CHECKBOX_PRE = "CheckBox";
	private Handler mHandler = new Handler();
	
	public XCloudShareFileAdapter(Context context, ListView listView)
	{
		this.dataList = new ArrayList<RemoteFile>();
		this.context = context;
		// Kept so a single row's checkbox can be located without redrawing the whole list.
		this.listView = listView;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount()
	{
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ItemHolder iHolder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.xcloud_share_file_list_item_layout, null);
			iHolder = new ItemHolder();
			iHolder.remoteFileIcon = (ImageView) convertView.findViewById(R.id.remoteFileIcon);
			iHolder.remoteFileFolderMark = (ImageView) convertView.findViewById(R.id.remoteFileFolderMark);
			iHolder.remoteFileName = (TextView) convertView.findViewById(R.id.remoteFileName);
			iHolder.remoteFileSize = (TextView) convertView.findViewById(R.id.remoteFileSize);
			iHolder.remoteFileCheckBox = (CheckBox) convertView.findViewById(R.id.remoteFileCheckBox);
			convertView.setTag(iHolder);
		}
		else
		{
			iHolder = (ItemHolder) convertView.getTag();
		}
		
		// Positions outside 0..getCount()-1 are skipped and the view is returned as inflated or
		// recycled.
		if (position >= 0 && position <= getCount() - 1)
		{
			RemoteFile remoteFile = (RemoteFile) getItem(position);
			// A recycled row keeps the previous item's visibilities, so every optional part is
			// hidden first and then shown as this item needs.
			iHolder.remoteFileFolderMark.setVisibility(View.INVISIBLE);
			iHolder.remoteFileSize.setVisibility(View.GONE);
			iHolder.remoteFileCheckBox.setVisibility(View.INVISIBLE);
			// Retagging on every bind keeps the tag matched to the position this row now shows, so
			// a lookup for an off-screen position finds nothing instead of a reused row.
			iHolder.remoteFileCheckBox.setTag(CHECKBOX_PRE + position);
			if (remoteFile.isDirectory())
				iHolder.remoteFileFolderMark.setVisibility(View.VISIBLE);
			else
			{
				iHolder.remoteFileSize.setText(FileUtil.formateFileSizeUnit(remoteFile.getSize(), 2));
				iHolder.remoteFileSize.setVisibility(View.VISIBLE);

				// The context must be an XCloudSharedFileBrowseActivity or this cast throws
				// ClassCastException; only file rows, never directory rows, get a visible
				// checkbox, and only in edit mode.
				XCloudSharedFileBrowseActivity activity = (XCloudSharedFileBrowseActivity) context;
				if (activity.isEditMode())
					iHolder.remoteFileCheckBox.setVisibility(View.VISIBLE);
				else
					iHolder.remoteFileCheckBox.setVisibility(View.INVISIBLE);
			}

			iHolder.remoteFileName.setText(remoteFile.getName());

			setRemoteFileIcon(remoteFile, iHolder.remoteFileIcon);

			// Reading the flag from the RemoteFile restores, after scrolling, the state set
			// earlier by changeCheckBox or checkAll.
			if (remoteFile.isChecked())
				iHolder.remoteFileCheckBox.setChecked(true);
			else
				iHolder.remoteFileCheckBox.setChecked(false);
		}

		return convertView;
	}
	
	/**
	 * Tags the ImageView with the file's absolute path, then picks a folder icon for directories,
	 * otherwise an icon chosen by FileType from the file name.
	 */
	private void setRemoteFileIcon(RemoteFile remoteFile, ImageView imageView)
	{
		if (remoteFile == null || imageView == null)
			return;

		final String url = remoteFile.getAbsolutePath();
		imageView.setTag(url);

		if (remoteFile.isDirectory())
		{
			imageView.setImageResource(R.drawable.public_file_type_icon_folder);
			return;
		}

		FileType type = FileType.getFileType(remoteFile.getName());
		switch (type)
		{
			case DOCUMENT:
				imageView.setImageResource(R.drawable.public_file_type_icon_document);
				break;

			case IMAGE:
				// Only an already cached thumbnail is used; for an uncached image no load is
				// started here and the default picture stays until a later bind finds a cache
				// entry.
				if (AsyncThumbnailLoader.getInstance(context.getApplicationContext()).hasCacheFile(url))
				{
					Drawable drawable = AsyncThumbnailLoader.getInstance(context.getApplicationContext()).loadDrawable(url, null);
					if (drawable != null)
						imageView.setImageDrawable(drawable);
					else
						imageView.setImageResource(R.drawable.defult_pic);
				}
				else
				{
					imageView.setImageResource(R.drawable.defult_pic);
				}
				
				break;

			case AUDIO:
				imageView.setImageResource(R.drawable.public_file_type_icon_music);
				break;

			case VIDEO:
				imageView.setImageResource(R.drawable.public_file_type_icon_video);
				break;

			case INSTALLPACKAGE:
				imageView.setImageResource(R.drawable.public_file_type_icon_unkown);
				break;

			default:
				imageView.setImageResource(R.drawable.public_file_type_icon_unkown);
				break;
		}
	}

	private final class ItemHolder
	{
		ImageView remoteFileIcon;
		ImageView remoteFileFolderMark;
		TextView remoteFileName;
		TextView remoteFileSize;
		CheckBox remoteFileCheckBox;
	}

	/**
	 * Pushes checkedCount to the activity's counter text and redraws all rows.
	 */
	@Override
	public void updateUI()
	{
		ThreadUtils.runOnUIThread(mHandler, new Runnable()
		{
			@Override
			public void run()
			{
				XCloudSharedFileBrowseActivity activity = (XCloudSharedFileBrowseActivity) context;
				activity.setCheckedNumText(checkedCount);
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Appends to the current rows; a null list is ignored, and the unchecked cast means the list
	 * must hold RemoteFile objects.
	 */
	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp)
	{		
		ThreadUtils.runOnUIThread(mHandler, new Runnable()
		{
			@Override
			public void run()
			{
				if(dataListTemp != null)
				{
					dataList.addAll((List<RemoteFile>)dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp)
	{
		setDataAndUpdateUI(dataListTemp, null);
	}


	/**
	 * Replaces all rows and zeroes checkedCount; the callback runs after notifyDataSetChanged and
	 * only when the list is not null.
	 */
	@Override
	public synchronized void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callback)
	{
		ThreadUtils.runOnUIThread(mHandler, new Runnable()
		{
			@Override
			public void run()
			{
				if(dataListTemp != null)
				{
					dataList.clear();
					checkedCount = 0;
					dataList.addAll((List<RemoteFile>)dataListTemp);
					notifyDataSetChanged();
					
					if(callback != null)
						callback.call();
				}
			}
		});		
	}

	@Override
	public void clearDataAndUpdateUI() 
	{
		ThreadUtils.runOnUIThread(mHandler, new Runnable()
		{
			@Override
			public void run()
			{
				dataList.clear();
				checkedCount = 0;
				notifyDataSetChanged();
			}
		});	
	}
	
	/**
	 * Builds a new list of the checked items in display order; it is empty when nothing is
	 * checked.
	 */
	public List<RemoteFile> getCheckedFileList()
	{
		List<RemoteFile> tempList = new ArrayList<RemoteFile>();
		for (RemoteFile str : dataList)
			if (str.isChecked())
				tempList.add(str);

		return tempList;
	}

	public int getCheckedCount()
	{
		return checkedCount;
	}
	
	/**
	 * Checks every non-directory item and sets checkedCount to their number, e.g. 2 folders and 3
	 * files give 3; directories keep whatever flag they had.
	 */
	public void checkAll()
	{
		checkedCount = 0;
		for (RemoteFile str : dataList)
			if (str.isDirectory() == false)
			{
				str.setChecked(true);                  
				checkedCount++;
			}
		updateUI();
	}
	
	public void resetCheck()
	{
		for (RemoteFile str : dataList)
			str.setChecked(false);
		checkedCount = 0;
		updateUI();
	}
	
	/**
	 * Toggles one item's flag and moves checkedCount by one, then refreshes only that row's
	 * checkbox rather than the whole list; out-of-range positions are ignored.
	 */
	public void changeCheckBox(final int position)
	{
		if (position < 0 || position > getCount() - 1)
			return;
		
		RemoteFile remoteFile = dataList.get(position);
		if (remoteFile.isChecked())
		{
			remoteFile.setChecked(false);
			checkedCount--;
		}
		else
		{
			remoteFile.setChecked(true);
			checkedCount++;
		}
		
		updateCheckBoxUI(position, remoteFile.isChecked());
	}
	
	/**
	 * 采用局部更新的方式更新界面上的勾选框,传入的position必须是服务器文件列表中的位置
	 */
	private void updateCheckBoxUI(final int position, final boolean isCheck)
	{
		ThreadUtils.runOnUIThread(mHandler, new Runnable()
		{
			@Override
			public void run()
			{				
				// Null when the row for this position is not on screen; then only the counter text
				// changes and getView applies the flag when the row is next drawn.
				CheckBox checkBox = (CheckBox) listView.findViewWithTag(CHECKBOX_PRE + position);
				if (checkBox != null)
					checkBox.setChecked(isCheck);
				XCloudSharedFileBrowseActivity activity = (XCloudSharedFileBrowseActivity) context;
				activity.setCheckedNumText(checkedCount);
			}
		});
	}
	
}

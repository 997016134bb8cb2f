/*
 * Lists local media folders, each with a name, a cover picture and a checkbox, for choosing photo
 * sources. getView copies each LocalMediaFolder's name, bitmap and checked flag into its row, so
 * the check state lives in the model objects rather than in the views. setFolderChecked flips one
 * folder's flag and posts a redraw, and getSelectLocalMediaFolders collects the checked folders.
 * Data is replaced, extended or emptied inside runnables handed to ThreadUtils.runOnUIThread with
 * mHandler, each followed by notifyDataSetChanged.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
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
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 手机相册显示来源ListView的Adapter
 */
public class PhotoSourceAdapter extends BaseAdapter implements AdapterInterface {
	
	/**
	 * The data methods fill this list through an unchecked cast, so the elements must be
	 * LocalMediaFolder.
	 */
	private List<LocalMediaFolder> folderList = new ArrayList<LocalMediaFolder>();
	private Context context;
	private LayoutInflater layoutInflater;
	private ListView listView;
	private final Handler mHandler = new Handler();
	
	public PhotoSourceAdapter(Context context, ListView listView) {
		this.context = context;
		this.listView = listView;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return folderList == null ? 0 : folderList.size();
	}

	@Override
	public Object getItem(int i) {
		return folderList == null ? null : folderList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if(convertView == null) {
			convertView = layoutInflater.inflate(R.layout.photo_source_item_layout, null);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.folderName);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.folderCBox);
			holder.imageView = (ImageView) convertView.findViewById(R.id.folderCover);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A position outside the list returns the row without binding it.
		if(position < 0 || position > this.getCount() - 1) {
			return convertView;
		}
		LocalMediaFolder temp = (LocalMediaFolder) this.getItem(position);
		File fileTemp = temp.getFile();
		// A folder with no File is left unbound, because its path is needed for the image tag.
		if(fileTemp == null) {
			return convertView;
		}
		String absolutePathTemp = fileTemp.getAbsolutePath();
		boolean isChecked = temp.isChecked();
		holder.textView.setText(temp.getFolderName());
		holder.imageView.setTag(absolutePathTemp);
		// A missing or recycled cover falls back to the default picture, so a recycled row never
		// keeps another folder's cover.
		if(temp.getBitmap() == null || temp.getBitmap().isRecycled()) {
			holder.imageView.setImageResource(R.drawable.defult_pic);
		} else {
			holder.imageView.setImageBitmap(temp.getBitmap());
		}
		// The checkbox is set from the model on every bind, so after each redraw it matches the
		// folder's checked flag.
		holder.checkBox.setChecked(isChecked);
		return convertView;
	}
	
	class ViewHolder {
		TextView textView; 		//显示文件夹名字
		ImageView imageView;	//文件夹封面
		CheckBox checkBox;
	}
	
	/**
	 * Returns a new list of the checked folders in list order; the list is empty when none are
	 * checked.
	 */
	public List<LocalMediaFolder> getSelectLocalMediaFolders() {
		List<LocalMediaFolder> temp = new ArrayList<LocalMediaFolder>();
		for(LocalMediaFolder file : folderList) {
			if(file.isChecked()) {
				temp.add(file);
			}
		}
		return temp;
	}
	
	/**
	 * Positions outside the list are ignored. Otherwise the folder's flag flips and the redraw is
	 * posted through updateUI; for example, a checked folder at position 2 becomes unchecked.
	 */
	public void setFolderChecked(int position) {
		if(position >= 0 && position < folderList.size()) {
			LocalMediaFolder localMediaFolder = folderList.get(position);
			boolean temp = localMediaFolder.isChecked();
			localMediaFolder.setChecked(!temp);
			this.updateUI();
		}
	}
	
	@Override
	public void updateUI() {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				if(dataListTemp != null) {
					folderList.addAll((List<LocalMediaFolder>) dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
	}
	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		setDataAndUpdateUI(dataListTemp, null);
	}
	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,final CallBack callback) {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				// A null list changes nothing and the callback is not called. Otherwise the
				// contents are replaced, listeners are notified, and then the callback runs.
				if(dataListTemp != null) {
					folderList.clear();
					folderList.addAll((List<LocalMediaFolder>) dataListTemp);
					notifyDataSetChanged();
					if(callback != null) {
						callback.call();
					}
				}
			}
		});
	}
	@Override
	public void clearDataAndUpdateUI() {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				// Empties the list without touching the folders' bitmaps.
				folderList.clear();
				notifyDataSetChanged();
			}
		});
	}
}

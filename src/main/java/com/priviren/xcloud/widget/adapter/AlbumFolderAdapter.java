/*
 * Binds a list of local media folders to list rows, each showing the folder's name, a file count
 * and a cover image or a loading placeholder. getView inflates a row only when no recycled row is
 * offered, keeps the row's child views in a ViewHolder stored as the row's tag, and refills them
 * from the folder at that position on every call. setDataAndUpdateUI swaps the list contents
 * inside a Runnable posted to the adapter's Handler, so the change and notifyDataSetChanged run
 * together on the thread that built the adapter.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.expandwidget.ImageViewFrame;

import java.io.File;
import java.util.List;

/**
 * 相册文件夹列表适配器
 * 
 */
public class AlbumFolderAdapter extends BaseAdapter {

	/** 上下文对象 */
	private Context context;
	/**
	 * Kept by reference as passed to the constructor; setDataAndUpdateUI clears and refills this
	 * same object, so the caller's list changes too and must support clear and addAll.
	 */
	private List<LocalMediaFolder> folderList;
	private LayoutInflater layoutInflater;
	private ListView listView;
	/**
	 * A Handler built with no arguments attaches to the Looper of the thread running the
	 * constructor, which is where posted updates run.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文对象
	 * @param folderList
	 *            相册文件夹列表信息
	 * @param listView
	 */
	public AlbumFolderAdapter(Context context, List<LocalMediaFolder> folderList, ListView listView) {
		this.context = context;
		this.folderList = folderList;
		this.layoutInflater = LayoutInflater.from(context);
		this.listView = listView;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of throwing.
		return folderList == null ? 0 : folderList.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end return null rather than throwing.
		if (folderList != null && folderList.size() > position)
			return folderList.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.album_folder_item_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.itemLayout);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.folderName);
			viewHolder.fileNumTxv = (TextView) convertView.findViewById(R.id.fileNumTxv);
			viewHolder.imageView = (ImageViewFrame) convertView.findViewById(R.id.folderImg);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Binds only positions from 0 to getCount() - 1; a row outside that range is returned as
		// inflated or recycled.
		if (position >= 0 && position <= this.getCount() - 1) {
			LocalMediaFolder folder = (LocalMediaFolder) getItem(position);
			if (folder != null) {
				File file = folder.getFile();
				if (file != null) {
					String folderPath = file.getAbsolutePath();
					int fileNum = folder.getFileNum();
					// The plural pattern is used only when the count exceeds one, so 0 and 1 take
					// the singular pattern, and 5 takes the plural; the chosen pattern is then
					// filled with the count by String.format.
					String str = fileNum > 1 ? context.getString(R.string.folder_file_nums) : context.getString(R.string.folder_file_num);
					String folderNums = String.format(str, fileNum);
					viewHolder.textView.setText(folder.getFolderName());
					viewHolder.fileNumTxv.setText(folderNums);
					// The folder's absolute path goes on the image view's tag, replacing any path
					// a recycled row carried.
					viewHolder.imageView.setTag(folderPath);
					viewHolder.imageView.setDrawFrame(true);
					// A recycled Bitmap cannot be drawn, so both a missing and a recycled cover
					// fall back to the loading drawable.
					if (folder.getBitmap() != null && !folder.getBitmap().isRecycled()) {
						viewHolder.imageView.setImageBitmap(folder.getBitmap());
					} else {
						viewHolder.imageView.setImageResource(R.drawable.loading_pic);
					}
				}
			}
		}
		return convertView;
	}

	/**
	 * 更新数据源并刷新UI
	 * 
	 * @param dataListTemp
	 */
	public void setDataAndUpdateUI(final List<LocalMediaFolder> dataListTemp) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// A null argument leaves the rows unchanged; an empty list clears them.
				if (dataListTemp != null) {
					folderList.clear();
					folderList.addAll(dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
	}

	class ViewHolder {
		RelativeLayout layout;
		TextView textView;
		TextView fileNumTxv;
		ImageViewFrame imageView;
	}

}

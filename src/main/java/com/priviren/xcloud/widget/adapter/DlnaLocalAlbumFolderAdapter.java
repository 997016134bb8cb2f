/*
 * Feeds a ListView with local media folders, each row showing the folder name, its file count and
 * a cover taken from the image cache or a default picture. The update methods post runnables
 * through ThreadUtils.runOnUIThread with the adapter's handler: set replaces the list, add
 * appends, clear empties it, and each then calls notifyDataSetChanged. A null list leaves the data
 * as it was.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Description: 本地照片文件夹列表Adapter
 */
public class DlnaLocalAlbumFolderAdapter extends BaseAdapter implements AdapterInterface{
	
	private Context mContext;
	private ListView listView;
	private List<LocalMediaFolder> folderList = new ArrayList<LocalMediaFolder>();
	private LayoutInflater layoutInflater;
	
	/**
	 * Bound to the Looper of the thread that constructs the adapter; every update method hands it
	 * to ThreadUtils.runOnUIThread.
	 */
	private Handler handler = new Handler();
	
	//缓存
	private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();
	
	public DlnaLocalAlbumFolderAdapter(Context context, ListView listView){
		this.mContext = context;
		this.listView = listView;
		layoutInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return folderList == null ? 0 : folderList.size();
	}

	@Override
	public Object getItem(int position) {
		return folderList == null ? null : folderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are not stable when folders are replaced or appended.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		if (convertView == null){
			viewHolder = new ViewHolder();
			
			// Inflated without a parent, so the item root's layout parameters are not applied; the
			// holder kept in the tag spares recycled rows the findViewById calls.
			convertView = layoutInflater.inflate(R.layout.local_albumofolder_list_item_layout, null);
			viewHolder.folderCover = (ImageView)convertView.findViewById(R.id.folderCover);
			viewHolder.folderName = (TextView)convertView.findViewById(R.id.folderName);
			viewHolder.fileNum = (TextView)convertView.findViewById(R.id.fileNum);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(position >= 0 && position <= getCount()-1){
			LocalMediaFolder localMediaFolder = (LocalMediaFolder)getItem(position);
			final File file = localMediaFolder.getFile();
			// Out-of-range positions or a folder with a null file leave a recycled row showing the
			// previous folder's text and cover.
			if(file != null){
				final String path = file.getAbsolutePath();
				int size = localMediaFolder.getFileNum();
				viewHolder.folderName.setText(localMediaFolder.getFolderName());
				viewHolder.fileNum.setText(String.valueOf(size));
				viewHolder.folderCover.setTag(path);
				
				// The cache is keyed by thumbnail path, not the folder path used as the tag, and a
				// miss starts no load, so the default picture stays until a later redraw finds the
				// thumbnail cached.
				if (imageCacheUtil.hasBitmapInCache(localMediaFolder.getThumbnailPath())) {
					Bitmap bitmap = imageCacheUtil.loadBitmap(localMediaFolder.getThumbnailPath(), null);
					if(bitmap!=null){
						viewHolder.folderCover.setImageBitmap(bitmap);
					}else{
						viewHolder.folderCover.setImageResource(R.drawable.defult_pic);
					}
				} else {
					viewHolder.folderCover.setImageResource(R.drawable.defult_pic);
				}
			}
		}
		return convertView;
	}

	class ViewHolder{
		ImageView folderCover;
		TextView folderName;
		TextView fileNum;
	}

	@Override
	public void updateUI() {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			@Override
			public void run() {
				if(dataListTemp != null){
					// The cast is unchecked: any Domain list is accepted here, and a wrong element
					// type only fails with ClassCastException when getView casts the item.
					folderList.addAll((List<LocalMediaFolder>)dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		setDataAndUpdateUI(dataListTemp,null);
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,final CallBack callback) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			@Override
			public void run() {
				if(dataListTemp != null){
					folderList.clear();
					folderList.addAll((List<LocalMediaFolder>)dataListTemp);
					notifyDataSetChanged();
					// The callback runs after the redraw is requested, and only for a non-null
					// list.
					if(callback != null){
						callback.call();
					}
				}
			}
		});
	}

	@Override
	public void clearDataAndUpdateUI() {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			@Override
			public void run() {
				folderList.clear();
				notifyDataSetChanged();
			}
		});
	}

}

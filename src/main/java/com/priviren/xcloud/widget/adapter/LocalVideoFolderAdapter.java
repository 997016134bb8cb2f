/*
 * Shows a list of local video folders, one row per folder with its name, file count and a
 * thumbnail. Rows are filled in getView, which asks the shared ImageCacheUtil for each folder's
 * thumbnail and either draws a bitmap returned at once or waits for a callback that finds the
 * cover by its path tag inside the ListView. Data changes go through Runnables passed to
 * ThreadUtils.runOnUIThread with this adapter's Handler, each editing the list and then calling
 * notifyDataSetChanged. clear() recycles the folders' bitmaps and drops the list, after which
 * every update method does nothing.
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
import java.util.Collection;
import java.util.List;

/**
 * 
 * <p>Title: LocalVideoFolderAdapter.java</p>
 * 
 * <p>Description: (视频本地目录Adapter，该Adapter用于视频本地目录列表的显示)</p>
 */
public class LocalVideoFolderAdapter extends BaseAdapter implements AdapterInterface{
	/**
	 * Bound to the constructing thread's Looper, since no Looper is passed; the adapter must
	 * therefore be built on a thread that has one.
	 */
	private Handler handler = new Handler();
	
	private Context mContext;
	private LayoutInflater layoutInflater;
	private ListView listView;	
	/**
	 * One cache instance obtained from getInstance, used for every row's thumbnail.
	 */
	private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();
	
	/**
	 * Set to null by clear(), which is why the methods below check it before use.
	 */
	private List<LocalMediaFolder> folderList = new ArrayList<LocalMediaFolder>();
	
	public LocalVideoFolderAdapter(Context mContext, ListView listView) {
		this.mContext = mContext;
		this.listView = listView;
		this.layoutInflater = LayoutInflater.from(mContext);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder pViewHolder;
		if (convertView == null) {
			pViewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.local_videofolder_list_item_layout, null);
			pViewHolder.folderCover =(ImageView) convertView.findViewById(R.id.folderCover);
			pViewHolder.folderName = (TextView) convertView.findViewById(R.id.folderName);
			pViewHolder.fileNum = (TextView) convertView.findViewById(R.id.fileNum);
			convertView.setTag(pViewHolder);
		} else {
			pViewHolder = (ViewHolder) convertView.getTag();
		}
		// Accepts only 0 to getCount()-1; with three folders, positions 0, 1 and 2 are filled.
		if(position >= 0 && position <= getCount() - 1){
			final LocalMediaFolder localMediaFolder = (LocalMediaFolder) getItem(position);
			final File file = localMediaFolder.getFile();
			if(file != null){
				final String path = file.getAbsolutePath();
				int fileNum = localMediaFolder.getFileNum();
				pViewHolder.folderName.setText(localMediaFolder.getFolderName());
				pViewHolder.fileNum.setText(String.valueOf(fileNum));
				// The folder path on the cover view is the key the async callback uses to find
				// this row again.
				pViewHolder.folderCover.setTag(path);
				// A bitmap may come back at once; if not, the callback below fires when loading
				// finishes.
				Bitmap bitmap = imageCacheUtil.loadBitmap(localMediaFolder.getThumbnailPath(), new ImageCacheUtil.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap bitmap) {
						if(bitmap != null){
							localMediaFolder.setBitmap(bitmap);
							// The view is looked up by tag rather than through pViewHolder: if
							// this row has since been reused for another folder its tag now holds
							// a different path, no view matches, and the image is not painted into
							// the wrong row.
							ImageView imageView = (ImageView) listView.findViewWithTag(path);
							if(imageView != null){
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				});
				// A missing or recycled bitmap falls back to the default picture until the
				// callback supplies one.
				if(bitmap == null || bitmap.isRecycled()){
					pViewHolder.folderCover.setImageResource(R.drawable.defult_pic);
				}else{
					// Keeping the bitmap on the folder lets clear() recycle it later.
					localMediaFolder.setBitmap(bitmap);
					pViewHolder.folderCover.setImageBitmap(bitmap);
				}
			}
		}
		
		return convertView;
	}
	
	/**
	 * 文件类型图标与缩略图的ViewHolder
	 *
	 */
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
				// Skips the change and the notification when either list is null, including after
				// clear().
				if(dataListTemp != null && folderList != null){
					folderList.addAll((Collection<? extends LocalMediaFolder>) dataListTemp);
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
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,
			final CallBack callback) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			
			@Override
			public void run() {
				if(dataListTemp != null && folderList != null){
					// Replaces instead of appending; the callback runs after the notification, and
					// only when both lists are non-null.
					folderList.clear();
					folderList.addAll((Collection<? extends LocalMediaFolder>) dataListTemp);
					notifyDataSetChanged();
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
				if(folderList == null){
					return;
				}
				folderList.clear();
				notifyDataSetChanged();
			}
		});
		
	}
	
	/**
	 * Runs directly on the caller's thread, not through the Handler. It recycles each folder's
	 * bitmap, then empties and nulls the list, after which getCount returns 0 and the add, set and
	 * clear methods make no changes.
	 */
	public void clear(){
		if(folderList == null){
			return;
		}
		for(LocalMediaFolder localMediaFolder : folderList){
			localMediaFolder.recycleBitmap();
		}
		folderList.clear();
		folderList = null;
	}
}

/*
 * Feeds a ListView with one row per local media folder, showing the folder name, a singular or
 * plural file-count line and the folder's thumbnail or a loading placeholder. Rows reuse inflated
 * views through a ViewHolder kept in each view's tag. setDataAndUpdateUI replaces the contents on
 * the Handler's thread. clear recycles every folder bitmap and drops the list, so getCount reports
 * zero until new data is set.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalMediaFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFolderAdapter extends BaseAdapter{
	private Context context;
	/**
	 * Bound to the looper of the thread that constructs the adapter, so posted updates and
	 * notifyDataSetChanged run on that thread.
	 */
	final private Handler mHandler = new Handler();
	private List<LocalMediaFolder> folderList;
	private LayoutInflater layoutInflater;
	private ListView listView;
	
	public VideoFolderAdapter(Context context,List<LocalMediaFolder> folderList,ListView listView) {
		this.context = context;
		// The caller's list is kept, not copied, so clear and setDataAndUpdateUI also change the
		// list the caller passed in.
		this.folderList = folderList;
		this.layoutInflater = LayoutInflater.from(context);
		this.listView = listView;
	}
	
	/**
	 * Bitmaps are recycled before the list is dropped; after this getCount returns 0 and getItem
	 * returns null until setDataAndUpdateUI builds a new list.
	 */
	public void clear(){
		for(LocalMediaFolder folder:folderList){
			folder.recycleBitmap();
		}
		folderList.clear();
		folderList = null;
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
		ViewHolder holder = null;
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.video_folder_item_layout, null);
			holder = new ViewHolder();
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.itemLayout);
			holder.textView = (TextView) convertView.findViewById(R.id.folderName);
			holder.fileNumTxv = (TextView) convertView.findViewById(R.id.fileNumTxv);
			holder.imageView = (ImageView) convertView.findViewById(R.id.folderImg);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Keeps getItem inside the list: with 3 folders only positions 0 to 2 are bound, and any
		// other position returns the reused row unchanged.
		if(position >= 0 && position <= getCount() - 1){
			LocalMediaFolder folder = (LocalMediaFolder) getItem(position);
			File file = folder.getFile();
			if(file != null){
				String folderPath = file.getAbsolutePath();
				int fileNum = folder.getFileNum();
				// Only counts above 1 use the plural format, so 0 and 1 both take the singular
				// string; 5 files formats the plural resource with 5.
				String fileShowNum = String.format(fileNum > 1 ? context.getString(R.string.folder_file_nums) : context.getString(R.string.folder_file_num), fileNum);
				String folderName = folder.getFolderName();
				holder.textView.setText(folderName);
				holder.fileNumTxv.setText(fileShowNum);
				// The ImageView carries the path of the folder its row currently shows, which
				// changes whenever a recycled row is rebound.
				holder.imageView.setTag(folderPath);
				Bitmap tempBitmap = folder.getBitmap();
				// A recycled bitmap cannot be drawn, so those released by clear fall back to the
				// loading placeholder just like a missing one.
				if(tempBitmap != null && !tempBitmap.isRecycled()){
					holder.imageView.setImageBitmap(tempBitmap);
				}else{
					int resID = R.drawable.loading_pic;
					holder.imageView.setImageResource(resID);
				}
			}
		}
		return convertView;
	}
	
	/**
	 * A null list is ignored; a list nulled by clear is recreated, and entries are copied so later
	 * changes to dataListTemp do not reach the adapter.
	 */
	public void setDataAndUpdateUI(final List<LocalMediaFolder> dataListTemp) {
		mHandler.post(new Runnable() {
			public void run() {
				if(dataListTemp == null){
					return;
				}
				if(folderList == null){
					folderList = new ArrayList<LocalMediaFolder>();
				}
				folderList.clear();
				folderList.addAll(dataListTemp);
				notifyDataSetChanged();
			}
		});
	}

	class ViewHolder{
		RelativeLayout layout;
		TextView textView;
		TextView fileNumTxv;
		ImageView imageView;
	}
}

/*
 * Shows a list of local music folders, one row per folder with its name, file count and a fixed
 * folder icon. Data enters through the update methods, which wrap each change to the backing list
 * and the matching notifyDataSetChanged in one Runnable handed to ThreadUtils.runOnUIThread with
 * this adapter's Handler. getView then reads that same list to fill rows, reusing inflated rows
 * through a tagged ViewHolder.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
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
import com.priviren.xcloud.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 
 * <p>Title: LocalMusicFolderAdapter.java</p>
 * 
 * <p>Description: (音乐本地目录Adapter，该Adapter用于音乐本地目录列表的显示)</p>
 */
public class LocalMusicFolderAdapter extends BaseAdapter implements AdapterInterface{
	/**
	 * Built with no Looper argument, this Handler binds to the thread running the constructor, so
	 * the adapter has to be created on a thread with a Looper; every update method passes it to
	 * ThreadUtils.
	 */
	private Handler handler = new Handler();
	
	private Context mContext;
	private LayoutInflater layoutInflater;
	private ListView listView;
	
	/**
	 * Backing list for all rows; it is only changed inside the Runnables below, together with the
	 * notification that tells the ListView to re-read it.
	 */
	private List<LocalMediaFolder> folderList = new ArrayList<LocalMediaFolder>();
	
	public LocalMusicFolderAdapter(Context mContext, ListView listView) {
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
			// Inflating with a null parent means the layout params on the row's root element are
			// not applied.
			convertView = layoutInflater.inflate(R.layout.local_musicfolder_list_item_layout, null);
			pViewHolder.folderCover =(ImageView) convertView.findViewById(R.id.folderCover);
			pViewHolder.folderName = (TextView) convertView.findViewById(R.id.folderName);
			pViewHolder.fileNum = (TextView) convertView.findViewById(R.id.fileNum);
			// The holder rides on the row's tag so a recycled convertView skips the findViewById
			// lookups in the else branch.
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
				// Music folders get no thumbnail; every row shows the same folder icon.
				pViewHolder.folderCover.setImageResource(R.drawable.public_file_type_icon_folder);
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
					// The cast is unchecked, so items are not verified here; a
					// non-LocalMediaFolder element only fails later, when getView casts it. A null
					// argument changes nothing and sends no notification.
					folderList.addAll((Collection<? extends LocalMediaFolder>) dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
		
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		// Same as the two-argument form with no callback to run afterwards.
		setDataAndUpdateUI(dataListTemp, null);
	}

	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,
			final CallBack callback) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			
			@Override
			public void run() {
				if(dataListTemp != null){
					// Replaces instead of appending; the callback runs after the notification, and
					// only when a non-null list was given.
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
				folderList.clear();
				notifyDataSetChanged();
			}
		});
		
	}
	
}

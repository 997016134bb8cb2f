/*
 * Backs a ListView of local video folders in the DLNA player, showing each folder's name, file
 * count and a thumbnail cover. getView fills rows from folderList and asks the shared
 * ImageCacheUtil for each thumbnail. A bitmap returned at once is shown directly; one delivered
 * later through the callback is placed by finding the ImageView tagged with the folder's path.
 * List changes run through ThreadUtils.runOnUIThread with the adapter's Handler, and clear
 * recycles the bitmaps held by the folders.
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

public class DlnaLocalVideoFolderAdapter extends BaseAdapter implements AdapterInterface {

    private List<LocalMediaFolder> folderList = new ArrayList<LocalMediaFolder>();
    private LayoutInflater layoutInflater;
    /**
     * A single shared instance from getInstance, used for every row's thumbnail.
     */
    private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();
    private Context mContext;
    /**
     * Searched by tag inside the image callback to find the cover view currently showing a given
     * folder.
     */
    private ListView listView;
    private Handler handler = new Handler();

    public DlnaLocalVideoFolderAdapter(Context context, ListView listView) {
        mContext = context;
        this.listView = listView;
        layoutInflater = LayoutInflater.from(context);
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

    class ViewHolder {
        ImageView folderCover;
        TextView folderName;
        TextView fileNum;
    }

    @Override
    public View getView(final int position, View convertView,
            ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.local_videofolder_list_item_layout, null);
            holder.folderCover = (ImageView) convertView.findViewById(R.id.folderCover);
            holder.folderName = (TextView) convertView.findViewById(R.id.folderName);
            holder.fileNum = (TextView) convertView.findViewById(R.id.fileNum);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions outside 0..getCount()-1 return the row untouched; with an empty list every
        // position is rejected.
        if (position < 0 || position > getCount() - 1) {
            return convertView;
        }

        // Final so the asynchronous image callback can store the loaded bitmap on this folder.
        final LocalMediaFolder localMediaFolder = (LocalMediaFolder) getItem(position);
        File file = localMediaFolder.getFile();
        if (file == null) {
            return convertView;
        }

        final String path = file.getAbsolutePath();
        int num = localMediaFolder.getFileNum();
        
        holder.folderName.setText(localMediaFolder.getFolderName());
        holder.fileNum.setText(String.valueOf(num));
        // Tagging the cover with the folder path lets a late callback find the right view. If the
        // row was recycled for another folder, its tag has changed, so findViewWithTag on the old
        // path returns null and the bitmap is not drawn into the wrong row.
        holder.folderCover.setTag(path);
        
        
        // The cache is keyed by the thumbnail path; the folder path serves only as the view tag.
        Bitmap bitmap = imageCacheUtil.loadBitmap(localMediaFolder.getThumbnailPath(), new ImageCacheUtil.ImageCallback() {

            @Override
            public void imageLoaded(Bitmap bitmap) {

                if (bitmap != null) {
                    localMediaFolder.setBitmap(bitmap);
                    ImageView imageView = (ImageView) listView.findViewWithTag(path);
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        });
        // A null or already recycled bitmap falls back to the default picture. This also covers a
        // recycled row until the callback supplies its image.
        if (bitmap != null && !bitmap.isRecycled()) {
            localMediaFolder.setBitmap(bitmap);
            holder.folderCover.setImageBitmap(bitmap);
        } else {
            holder.folderCover.setImageResource(R.drawable.defult_pic);
        }

        return convertView;
    }

	public void updateUI() {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			@Override
			public void run() {
				if (dataListTemp != null) {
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

	@SuppressWarnings("unchecked")
	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callback) {
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			@Override
			public void run() {
				if (dataListTemp != null) {
					folderList.clear();
					folderList.addAll((List<LocalMediaFolder>) dataListTemp);
					notifyDataSetChanged();
					if (callback != null) {
						callback.call();
					}
				}
			}
		});
	}

	@Override
	public void clearDataAndUpdateUI() {
		// Empties the rows without recycling the folders' bitmaps; clear is the method that does
		// that.
		ThreadUtils.runOnUIThread(handler, new Runnable() {
			@Override
			public void run() {
				folderList.clear();
				
				notifyDataSetChanged();
			}
		});
	}
	/**
	 * Recycles every folder's bitmap and replaces the list with an empty one on the calling thread
	 * without notifying the list; afterwards getCount reports 0.
	 */
	public void clear(){
	    for (LocalMediaFolder localMediaFolder : folderList) {
	        localMediaFolder.recycleBitmap();
            }
	    folderList.clear();
	    folderList=new ArrayList<LocalMediaFolder>();
	}
}

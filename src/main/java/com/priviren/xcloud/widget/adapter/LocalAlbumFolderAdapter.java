/*
 * Shows local media folders, one row per folder, with its name, its file count and a cover
 * picture. The cover comes from the shared ImageCacheUtil when the folder's thumbnail path is
 * already cached; otherwise a default picture is shown. Every change to folderList is posted to
 * the UI thread through the handler and followed by notifyDataSetChanged. Because of that, callers
 * on any thread go through setDataAndUpdateUI, addDataAndUpdateUI or clearDataAndUpdateUI.
 */
package com.priviren.xcloud.widget.adapter;

import android.annotation.SuppressLint;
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

public class LocalAlbumFolderAdapter extends BaseAdapter implements AdapterInterface {

    private Context mContext;
    private LayoutInflater layoutInflater;
    private List<LocalMediaFolder> folderList = new ArrayList<LocalMediaFolder>();
    private ListView listView;
    private Handler handler = new Handler();
    /**
     * Shared cache instance; covers are read only from what it already holds.
     */
    private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();

    public LocalAlbumFolderAdapter(Context context, ListView listView) {
        mContext = context;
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
        return position;
    }

    /**
     * Reuses convertView with its ViewHolder tag, so child lookups happen only when a row is first
     * inflated.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.local_albumofolder_list_item_layout, null);
            viewHolder.folderCover = (ImageView) convertView.findViewById(R.id.folderCover);
            viewHolder.folderName = (TextView) convertView.findViewById(R.id.folderName);
            viewHolder.fileNum = (TextView) convertView.findViewById(R.id.fileNum);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // An out-of-range position returns the view without binding any data to it.
        if(position < 0 || position > getCount() - 1) return convertView;
        LocalMediaFolder localMediaFolder = (LocalMediaFolder) getItem(position);
        File file = localMediaFolder.getFile();
        // When the folder has no File, the row is returned without setting its name, count or
        // cover.
        if (file != null) {
            String path = file.getAbsolutePath();
            int size = localMediaFolder.getFileNum();
            viewHolder.folderName.setText(localMediaFolder.getFolderName());
            viewHolder.fileNum.setText(String.valueOf(size));
            // The cover is tagged with the folder's own path, not the thumbnail path used for the
            // cache lookup below.
            viewHolder.folderCover.setTag(path);
            // The cache is checked before loading, with null as the second argument. A cached path
            // that still yields a null bitmap falls back to the default picture.
            if (imageCacheUtil.hasBitmapInCache(localMediaFolder.getThumbnailPath())) {
                Bitmap bitmap = imageCacheUtil.loadBitmap(localMediaFolder.getThumbnailPath(),
                        null);
                if (bitmap != null) {
                    viewHolder.folderCover.setImageBitmap(bitmap);
                } else {
                    viewHolder.folderCover.setImageResource(R.drawable.defult_pic);
                }
            }else{
            	viewHolder.folderCover.setImageResource(R.drawable.defult_pic);
            }
        }
        return convertView;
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

    /**
     * Appends on the UI thread; a null list is ignored and no refresh happens.
     */
    @Override
    public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
        ThreadUtils.runOnUIThread(handler, new Runnable() {

            @SuppressWarnings("unchecked")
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
    public void setDataAndUpdateUI(List<? extends Domain> dataListTemp) {
        setDataAndUpdateUI(dataListTemp, null);
    }

    /**
     * Replaces the contents on the UI thread, then calls the callback after notifyDataSetChanged.
     * For a null list nothing changes and the callback is not called.
     */
    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,
            final CallBack callback) {
        ThreadUtils.runOnUIThread(handler, new Runnable() {

            @SuppressWarnings("unchecked")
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

    /**
     * Empties the list on the UI thread and redraws, leaving zero rows.
     */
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

    /**
     * Child views of one row, stored as the row's tag by getView.
     */
    class ViewHolder {
        ImageView folderCover;
        TextView folderName;
        TextView fileNum;
    }
}

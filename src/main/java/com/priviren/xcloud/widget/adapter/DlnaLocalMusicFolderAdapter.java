/*
 * Backs a ListView of local music folders in the DLNA player. Each row shows a fixed folder icon,
 * the folder name and its file count. getView builds rows from folderList. Every change to that
 * list is wrapped in a Runnable, handed to ThreadUtils.runOnUIThread with the adapter's Handler,
 * and followed by notifyDataSetChanged so the list redraws. Callers replace, append or empty the
 * data through the AdapterInterface methods.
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
import java.util.List;

/*
此Adapter 对应的是Dlna播放器本地音乐文件夹列表
 */
public class DlnaLocalMusicFolderAdapter extends BaseAdapter implements AdapterInterface {

    /**
     * The only data source for getCount, getItem and getView. It starts empty, so a new adapter
     * shows no rows until data is set or added.
     */
    private List<LocalMediaFolder> folderList = new ArrayList<LocalMediaFolder>();
    private LayoutInflater layoutInflater;
    private Context mContext;
    private ListView listView;
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * the adapter; every list change below is posted through it.
     */
    private Handler handler = new Handler();

    public DlnaLocalMusicFolderAdapter(Context context, ListView listView) {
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

    /**
     * Holds a row's three child views in the row's tag, so a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView folderCover;
        TextView folderName;
        TextView fileNum;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row to reuse, so a new one is inflated and
        // its holder is attached as the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.local_musicfolder_list_item_layout, null);
            holder.folderCover = (ImageView) convertView.findViewById(R.id.folderCover);
            holder.folderName = (TextView) convertView.findViewById(R.id.folderName);
            holder.fileNum = (TextView) convertView.findViewById(R.id.fileNum);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rejects positions outside 0..getCount()-1. With three folders, position 3 gives 3 > 2
        // and the row is returned untouched; with an empty list every position is rejected.
        if (position < 0 || position > getCount() - 1) {
            return convertView;
        }

        LocalMediaFolder localMediaFolder = (LocalMediaFolder) getItem(position);
        File file = localMediaFolder.getFile();
        // A folder without a File returns the row as it was, so a recycled row keeps showing the
        // previous folder's text.
        if (file == null) {
            return convertView;
        }

        final String path = file.getAbsolutePath();
        int num = localMediaFolder.getFileNum();

        holder.folderName.setText(localMediaFolder.getFolderName());
        holder.fileNum.setText(String.valueOf(num));

        // Music folders always get the generic folder icon; no thumbnail is loaded here.
        holder.folderCover.setImageResource(R.drawable.public_file_type_icon_folder);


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
        // Unlike the data-setting methods, this has no null check; it always empties the list and
        // redraws.
        ThreadUtils.runOnUIThread(handler, new Runnable() {
            @Override
            public void run() {
                folderList.clear();
                notifyDataSetChanged();
            }
        });
    }
}

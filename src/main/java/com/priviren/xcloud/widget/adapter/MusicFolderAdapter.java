/*
 * Shows media folders as rows of a folder name and a singular or plural file-count line.
 * setDataAndUpdateUI replaces the list in place on the handler's thread; clear recycles every
 * folder's bitmap and drops the list, after which the adapter reports no rows and ignores further
 * data.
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

import java.util.List;

public class MusicFolderAdapter extends BaseAdapter {
    private Context context;
    private List<LocalMediaFolder> folderList;
    private LayoutInflater layoutInflater;
    private ListView listView;
    /**
     * Bound to the Looper of the constructing thread; list replacements run there.
     */
    private final Handler mHandler = new Handler();

    public MusicFolderAdapter(Context context, List<LocalMediaFolder> folderList, ListView listView) {
        this.context = context;
        this.folderList = folderList;
        this.layoutInflater = LayoutInflater.from(context);
        this.listView = listView;
    }

    /**
     * After this the list field is null, so getCount returns 0, getItem returns null and
     * setDataAndUpdateUI does nothing. Calling clear again throws, since the loop would iterate a
     * null list.
     */
    public void clear() {
        for (LocalMediaFolder folder : folderList) {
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
        if (null == convertView) {
            convertView = layoutInflater.inflate(R.layout.music_folder_item_layout,
                    null);
            holder = new ViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.itemLayout);
            holder.textView = (TextView) convertView.findViewById(R.id.folderName);
            holder.fileNumTxv = (TextView) convertView.findViewById(R.id.fileNumTxv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Uses the folder's stored count rather than scanning the disk: above 1 picks
        // folder_file_nums, 0 or 1 picks folder_file_num, and the number is formatted in, so 1
        // gives the singular text with 1.
        if (position >= 0 && position <= getCount() - 1) {
            LocalMediaFolder folder = (LocalMediaFolder) getItem(position);
            int folderFileNum = folder.getFileNum();
            String fileNumFormat = null;
            if (folderFileNum > 1) {
                fileNumFormat = context.getString(R.string.folder_file_nums);
            } else {
                fileNumFormat = context.getString(R.string.folder_file_num);
            }
            fileNumFormat = String.format(fileNumFormat, folderFileNum);

            holder.textView.setText(folder.getFolderName());
            holder.fileNumTxv.setText(fileNumFormat);
        }

        return convertView;
    }

    public void setDataAndUpdateUI(final List<LocalMediaFolder> dataListTemp) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The folderList check keeps a runnable that runs after clear from touching the
                // dropped list.
                if (dataListTemp != null && folderList != null) {
                    folderList.clear();
                    folderList.addAll(dataListTemp);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Caches the row's views in its tag, so lookups happen only on inflation.
     */
    class ViewHolder {
        RelativeLayout layout;
        TextView textView;
        TextView fileNumTxv;
    }
}

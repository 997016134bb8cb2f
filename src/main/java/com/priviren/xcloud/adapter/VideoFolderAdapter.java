/*
 * Binds a list of local media folders to ListView rows, each showing the folder name, a formatted
 * file count and a thumbnail or a placeholder image. Rows are recycled through a view holder
 * stored as the row's tag. Each row's transparency grows with its position, so the list forms a
 * gradient. clear() recycles every folder's bitmap and drops the list, after which getCount()
 * reports zero.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalMediaFolder;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;

import java.io.File;
import java.util.List;

/**
 * ClassName: VideoFolderAdapter
 * Function: 视频文件夹适配器
 *
 */
public class VideoFolderAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<LocalMediaFolder> folderList;
    private ListView listView;

    /**
     * Transparency step per row, recomputed on every getView call from the current list size.
     */
    private float singleTransparency = 0;


    public VideoFolderAdapter(Context context, List<LocalMediaFolder> folderList, ListView listView) {
        this.context = context;
        this.folderList = folderList;
        layoutInflater = LayoutInflater.from(context);
        this.listView = listView;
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
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.video_folder_item_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.layout = (RelativeLayoutExp) convertView.findViewById(R.id.itemLayout);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.folderName);
            viewHolder.fileNumTxv = (TextView) convertView.findViewById(R.id.fileNumTxv);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.folderImg);
            // The holder is kept as the view's tag so recycled rows skip the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        //计算透明度
        singleTransparency = 150F / (folderList.size() + 1);
        // 设置透明度渐变
        viewHolder.layout.setTransparency(Math.round(singleTransparency * (position + 1)));
        // The transparency set just above is 150 / (size + 1) times (position + 1): with 4 folders
        // the step is 30, so the rows get 30, 60, 90 and 120, staying below 150.
        if (position >= 0 && position <= getCount() - 1) {
            LocalMediaFolder localMediaFolder = (LocalMediaFolder) getItem(position);
            File file = localMediaFolder.getFile();
            if (file != null) {
                String path = file.getAbsolutePath();
                int size = localMediaFolder.getFileNum();
                String fileNum = "";
                // A count of 2 or more uses the plural format string, and 1 or 0 the singular one;
                // either is filled with the count by String.format.
                if (size > 1) {
                    fileNum = context.getString(R.string.folder_file_nums);
                } else {
                    fileNum = context.getString(R.string.folder_file_num);
                }
                fileNum = String.format(fileNum, size);
                viewHolder.textView.setText(localMediaFolder.getFolderName());
                viewHolder.fileNumTxv.setText(fileNum);
                viewHolder.imageView.setTag(path);
                // A recycled bitmap can't be drawn, so a missing or a recycled thumbnail both fall
                // back to the no_pic_bg placeholder.
                if (localMediaFolder.getBitmap() != null && !localMediaFolder.getBitmap().isRecycled()) {
                    viewHolder.imageView.setImageBitmap(localMediaFolder.getBitmap());
                } else {
                    viewHolder.imageView.setImageResource(R.drawable.no_pic_bg);
                }
            }
        }

        return convertView;
    }

    /**
     * Frees every folder's thumbnail, empties the list in place and drops the reference;
     * getCount() then returns 0 and getItem() null.
     */
    public void clear() {
        for (LocalMediaFolder folder : folderList) {
            folder.recycleBitmap();
        }
        folderList.clear();
        folderList = null;
    }

    class ViewHolder {
        RelativeLayoutExp layout;
        ImageView imageView;
        TextView textView;
        TextView fileNumTxv;
    }

}

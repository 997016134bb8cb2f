/*
 * Feeds a list of local media folders to a ListView. Each row shows the folder name, a singular or
 * plural file-count string and the folder's bitmap or a placeholder. Row transparency rises step
 * by step with position. Rows are reused through a ViewHolder stored in the view's tag, and clear
 * recycles every folder bitmap and drops the list.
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

public class AlbumFolderAdapter extends BaseAdapter
{
    private Context context;
    private LayoutInflater layoutInflater;
    private List<LocalMediaFolder> folderList;  //本地文件夹
    private ListView listView;  //列表控件
    /**
     * Per-row transparency step; getView recomputes it from the current list size on every call.
     */
    private float singleTransparency = 0;   //单个的透明度

    public AlbumFolderAdapter(Context context, List<LocalMediaFolder> folderList, ListView listView)
    {
        this.context = context;
        this.folderList = folderList;
        layoutInflater = LayoutInflater.from(context);
        this.listView = listView;
    }

    @Override
    public int getCount()
    {
        return folderList == null ? 0 : folderList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // A position past the end returns null instead of throwing.
        if (folderList == null || folderList.size() <= position)
        {
            return null;
        }
        return folderList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.album_folder_item_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.layout = (RelativeLayoutExp) convertView.findViewById(R.id.itemLayout);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.folderName);
            viewHolder.fileNumTxv = (TextView) convertView.findViewById(R.id.fileNumTxv);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.folderImg);
            convertView.setTag(viewHolder);

        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The step divides 150 by size plus one, so the last row stays below 150; for example, 4
        // folders give a step of 30 and rows get 30, 60, 90 and 120.
        singleTransparency = 150f / (folderList.size() + 1);
        viewHolder.layout.setTransparency(Math.round((position + 1) * singleTransparency));
        if (position >= 0 && position <= getCount() - 1)
        {
            LocalMediaFolder localMediaFolder = (LocalMediaFolder) getItem(position);
            if (localMediaFolder == null)
            {
                return convertView;
            }
            File file = localMediaFolder.getFile();
            if (file == null)
            {
                return convertView;
            }
            String filePath = file.getAbsolutePath();
            int fileNum = localMediaFolder.getFileNum();
            String num = null;
            // The plural string is used only above one file, so 0 and 1 use the singular;
            // String.format puts the count into the chosen string.
            if (fileNum > 1)
            {
                num = context.getString(R.string.folder_file_nums);
            }
            else
            {
                num = context.getString(R.string.folder_file_num);
            }
            String folderNumText = String.format(num, fileNum);
            viewHolder.textView.setText((localMediaFolder.getFolderName()));
            viewHolder.fileNumTxv.setText(folderNumText);
            viewHolder.imageView.setTag(filePath);
            // A null or already recycled bitmap gets the placeholder, since drawing a recycled
            // bitmap throws.
            if (localMediaFolder.getBitmap() == null || localMediaFolder.getBitmap().isRecycled())
            {
                viewHolder.imageView.setImageResource(R.drawable.no_pic_bg);
            }
            else
            {
                viewHolder.imageView.setImageBitmap(localMediaFolder.getBitmap());
            }
        }

        return convertView;
    }

    class ViewHolder
    {
        RelativeLayoutExp layout;
        TextView textView;
        TextView fileNumTxv;
        ImageView imageView;
    }

    public void clear()
    {
        // Bitmaps are recycled before the list is emptied; the list is then set to null, so
        // getCount returns 0 afterwards.
        for (LocalMediaFolder localMediaFolder : folderList)
        {
            localMediaFolder.recycleBitmap();
        }
        folderList.clear();
        folderList = null;
    }
}

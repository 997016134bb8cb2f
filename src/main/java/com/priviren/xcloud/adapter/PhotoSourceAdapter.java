/*
 * Binds a list of local media folders to list rows that show a name, a thumbnail and a check box,
 * and keeps at most one folder checked. setFolderChecked toggles one entry, unchecks the rest and
 * posts a refresh through the handler. getSelectLocalMediaFolder then reads back the checked
 * entry. clear releases each folder's bitmap and drops the list, after which getCount reports
 * zero.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalMediaFolder;

import java.io.File;
import java.util.List;

/**
 * 类说明：相册来源数据显示适配器
 */
public class PhotoSourceAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    
    private List<LocalMediaFolder> folderList;
    
    /**
     * A Handler built with no looper argument is bound to the looper of the thread that constructs
     * the adapter, so every refresh posted through it runs on that thread.
     */
    private final Handler mHandler = new Handler();
    
    private ListView listView;
    
    public PhotoSourceAdapter(Context context, ListView listView, List<LocalMediaFolder> remoteFileList) {
        this.context = context;
        this.listView = listView;
        this.folderList = remoteFileList;
        this.layoutInflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty, which is the state clear() leaves behind.
        int count = 0;
        if (this.folderList != null) {
            count = this.folderList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        if (this.folderList != null) {
            obj = this.folderList.get(position);
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The three child views are looked up only when a row is first inflated; recycled rows
        // reuse the holder stored in their tag.
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.photo_source_item_layout, null);
            holder = new ViewHolder();
            holder.textView = (TextView)convertView.findViewById(R.id.folderName);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.folderCBox);
            holder.imageView = (ImageView)convertView.findViewById(R.id.folderImg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // 容错判断
        if (position >= 0 && position <= getCount() - 1) {
            LocalMediaFolder localMediaFolder = (LocalMediaFolder)getItem(position);
            File folder = localMediaFolder.getFile();
            // A folder with no file leaves the recycled row's previous text, image and check state
            // as they were.
            if (null != folder) {
                String absolutePath = folder.getAbsolutePath();
                boolean isChecked = localMediaFolder.isChecked();
                holder.textView.setText(localMediaFolder.getFolderName());
                // The tag records which folder path this image view currently shows.
                holder.imageView.setTag(absolutePath);
                // 设置文件图像显示
                if (localMediaFolder.getBitmap() != null && !localMediaFolder.getBitmap().isRecycled()) {
                    holder.imageView.setImageBitmap(localMediaFolder.getBitmap());
                } else {
                    holder.imageView.setImageResource(R.drawable.no_pic_bg);
                }
                // 设置文件选择框状态
                holder.checkBox.setChecked(isChecked);
            }
        }
        
        return convertView;
    }
    
    class ViewHolder {
        TextView textView;
        CheckBox checkBox;
        ImageView imageView;
    }
    
    /**
     * <p>方法说明：清空数据</p>
     * <p>注意事项：</p>
     * 
     */
    public void clear() {
        //循环回收并清空选择状态
        for (LocalMediaFolder localMediaFolder : this.folderList) {
            localMediaFolder.recycleBitmap();
            localMediaFolder.setChecked(false);
        }
        this.folderList.clear();
        // With the list null, getCount returns 0 and getItem returns null.
        this.folderList = null;
    }
    
    /**
     * <p>方法说明：获取当前选中的相册</p>
     * <p>注意事项：</p>
     * 
     * @return
     */
    public LocalMediaFolder getSelectLocalMediaFolder(){
        // Returns the first checked folder in list order, or null when none is checked;
        // setFolderChecked leaves at most one folder checked.
        for (LocalMediaFolder localMediaFolder : this.folderList) {
            if(localMediaFolder.isChecked())
                return localMediaFolder;
        }
        return null;
    }
    
    /**
     * <p>方法说明：选中当前目录</p>
     * <p>注意事项：</p>
     *
     * @param selectedPosition
     */
    public void setFolderChecked(final int selectedPosition) {
        // A negative position returns before any flag changes and posts no refresh.
        if (selectedPosition < 0 || selectedPosition > folderList.size()) {
            return;
        }
        //切换所选目录的选中状态，其余目录设为未选中
        int index = 0;
        // Example: with folder 1 checked, selecting 1 again unchecks it and leaves none checked;
        // selecting 2 instead checks 2 and clears 1.
        for (LocalMediaFolder localMediaFolder : this.folderList) {
            if(index == selectedPosition){
                boolean isChecked = localMediaFolder.isChecked();
                localMediaFolder.setChecked(!isChecked);
            } else {
                localMediaFolder.setChecked(false);
            }
            ++index;
        }
        // The refresh is posted rather than called directly so notifyDataSetChanged runs on the
        // handler's thread even when this method is called from another thread.
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
}

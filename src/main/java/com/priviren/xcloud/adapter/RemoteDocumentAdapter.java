/*
 * Binds remote files to rows that show an icon chosen from the file's type, a folder mark for
 * directories and a check box for checked files, over a background whose transparency grows down
 * the list. setRemoteFileIcon picks the icon: cached thumbnails for images, one fixed icon per
 * media or document kind, and a generic icon otherwise. An edit mode gates tapping: changeCheckBox
 * toggles an entry only while it is on, and setEditModel slides a bottom layout in or out,
 * clearing every checked flag and the select-all state on the way out. checkedCount is a running
 * tally kept by changeCheckBox, chooseAllFile and resetCheck. Refreshes are posted to a handler
 * bound to the constructing thread.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明：远程文件列表适配器，按文件类型显示图标
 */
public class RemoteDocumentAdapter extends BaseAdapter {
    private Context context;
    
    private LayoutInflater layoutInflater;
    
    /**
     * This is the caller's own list object; setDataAndUpdateUI replaces its contents in place.
     */
    private List<RemoteFile> remoteFileList;
    
    /**
     * Bound to the constructing thread's looper, so every posted notifyDataSetChanged runs there.
     */
    private final Handler mHandler = new Handler();
    
    /**
     * May be null; setEditModel then skips the animation and visibility change.
     */
    private RelativeLayout bottomLayout;
    
    private boolean isEditModel = false;
    
    private ListView listView;
    
    /**
     * Recomputed from the current list size on every getView call.
     */
    private float singleTransparency = 0;
    
    // 选中的条目总数
    private int checkedCount;
    
    /**
     * The last value passed to chooseAllFile, reset to false when edit mode is left, so a later
     * chooseAllFile(true) runs again instead of being skipped as a repeat.
     */
    private boolean isAllChoose = false;
    
    public RemoteDocumentAdapter(List<RemoteFile> remoteFileList,
            ListView listView, Context context, RelativeLayout layout) {
        this.remoteFileList = remoteFileList;
        this.listView = listView;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.bottomLayout = layout;
    }
    
    @Override
    public int getCount() {
        int count = 0;
        if (this.remoteFileList != null) {
            count = this.remoteFileList.size();
        }
        return count;
    }
    
    @Override
    public synchronized Object getItem(int position) {
        Object obj = null;
        if (this.remoteFileList != null) {
            obj = this.remoteFileList.get(position);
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
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.layoutInflater.inflate(
                    R.layout.remote_file_item_layout, null);
            holder.layout = (RelativeLayoutExp) convertView
                    .findViewById(R.id.itemLayout);
            holder.textView = (TextView) convertView
                    .findViewById(R.id.fileName);
            holder.floderMark = (ImageView) convertView
                    .findViewById(R.id.floderMark);
            holder.fileTypeImage = (ImageView) convertView
                    .findViewById(R.id.fileTypeImg);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.fileCBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // A recycled row may still show the previous row's mark or box, so both are hidden first
        // and shown again below only when this entry needs them.
        holder.floderMark.setVisibility(View.GONE);
        holder.checkBox.setVisibility(View.GONE);
        
        // 得到每个条目的平均透明度
        singleTransparency = ((float) 150 / ((float) (remoteFileList.size() + 1)));
        holder.layout.setTransparency(Math
                .round((float) (position + 1) * singleTransparency));
        
        // 容错判断
        if (position >= 0 && position <= getCount() - 1) {
            RemoteFile remoteFile = (RemoteFile) getItem(position);
            if (null != remoteFile) {
                String fileName = remoteFile.getName();
                String absolutePath = remoteFile.getAbsolutePath();
                boolean isChecked = remoteFile.isChecked();
                
                holder.textView.setText(fileName);
                
                // 设置文件图像显示
                setRemoteFileIcon(remoteFile, holder.fileTypeImage);
                
                // Directories show the folder mark and never a check box; a file shows its box
                // only while checked.
                if (remoteFile.isDirectory()) {
                    holder.floderMark.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setTag(absolutePath);
                    if (isChecked) {
                        holder.checkBox.setChecked(true);
                        holder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox.setChecked(false);
                        holder.checkBox.setVisibility(View.GONE);
                    }
                }
            }
        }
        
        return convertView;
    }
    
    private class ViewHolder {
        TextView textView;
        CheckBox checkBox;
        ImageView fileTypeImage;
        ImageView floderMark;
        RelativeLayoutExp layout;
    }
    
    /***
     * <p>
     * 方法说明：设置远程文件图片
     * </p>
     * <p>
     * 注意事项：
     * </p>
     * 
     * @param remoteFile
     * @param fileTypeImage
     */
    private void setRemoteFileIcon(RemoteFile remoteFile, ImageView fileTypeImage) {
        // With either argument null the image view keeps whatever it showed before.
        if (null != remoteFile && null != fileTypeImage) {
            // Directories are matched before any type lookup, so a folder name that looks like a
            // file name still gets the folder icon.
            if (remoteFile.isDirectory()) {
                fileTypeImage.setImageResource(R.drawable.folder_type);
            } else {
                // The type is taken from the name alone.
                FileType fileType = FileType.getFileType(remoteFile.getName());
                switch (fileType) {
                case IMAGE:
                    // Only image files record their path in the view's tag.
                    String url = remoteFile.getAbsolutePath();
                    fileTypeImage.setTag(url);
                    // 设置文件图像显示
                    // 判断加载的文件是否在缓存目录
                    if (AsyncThumbnailLoader.getInstance(context)
                            .hasCacheFile(url)) {
                        Drawable drawable = AsyncThumbnailLoader.getInstance(
                                context).loadDrawable(url, null);
                        if (drawable != null) {
                            fileTypeImage.setImageDrawable(drawable);
                        } else {
                            fileTypeImage.setImageResource(R.drawable.no_pic_bg);
                        }
                    } else {
                        fileTypeImage.setImageResource(R.drawable.no_pic_bg);
                    }
                    
                    break;
                case AUDIO:
                    fileTypeImage.setImageResource(R.drawable.music_type);
                    break;
                case VIDEO:
                    fileTypeImage.setImageResource(R.drawable.video_type);
                    break;
                case DOCUMENT:
                    // Documents get a second lookup by name; any kind not listed below falls back
                    // to the generic icon.
                    DocumentType documentType = DocumentType
                            .getDocumentType(remoteFile.getName());
                    switch (documentType) {
                    case EXCEL:
                        fileTypeImage.setImageResource(R.drawable.excel_type);
                        break;
                    case WORD:
                        fileTypeImage.setImageResource(R.drawable.word_type);
                        break;
                    case PDF:
                        fileTypeImage.setImageResource(R.drawable.pdf_type);
                        break;
                    case PPT:
                        fileTypeImage.setImageResource(R.drawable.ppt_type);
                        break;
                    default:
                        fileTypeImage.setImageResource(R.drawable.others_type);
                        break;
                    }
                    break;
                // Install packages use the same generic icon as unmatched types.
                case INSTALLPACKAGE:
                    fileTypeImage.setImageResource(R.drawable.others_type);
                    break;
                default:
                    fileTypeImage.setImageResource(R.drawable.others_type);
                    break;
                }
            }
        }
    }
    
    public boolean isEditModel() {
        return isEditModel;
    }
    
    /***
     * <p>
     * 方法说明：切换可编辑和不可编辑模式
     * </p>
     * <p>
     * 注意事项：
     * </p>
     * 
     * @param isEditModel
     */
    public void setEditModel(boolean isEditModel) {
        if (isEditModel != this.isEditModel) {
            // Leaving edit mode clears every checked flag and the select-all state; checkedCount
            // keeps its value, so resetCheck zeroes it itself.
            if (!isEditModel) {
                //取消编辑时将选中状态设为false
                for (RemoteFile remoteFile : remoteFileList) {
                    remoteFile.setChecked(false);
                }
                isAllChoose = false;
                // 设置页面底部视图效果
                if (null != bottomLayout) {
                    // 动画
                    Animation animation = AnimationUtils.loadAnimation(context,
                            R.anim.menu_anim_out);
                    // The out animation is attached before the layout is hidden so it can still
                    // run as the view goes away.
                    bottomLayout.setAnimation(animation);
                    bottomLayout.setVisibility(View.GONE);// 隐藏在父布局最底部
                }
            } else {
                // 设置页面底部视图效果
                if (null != bottomLayout) {
                    // 正常显示
                    bottomLayout.setVisibility(View.VISIBLE);
                    // 动画
                    Animation animation = AnimationUtils.loadAnimation(context,
                            R.anim.menu_anim_in);
                    bottomLayout.setAnimation(animation);
                }
            }
            this.isEditModel = isEditModel;
        }
    }
    
    /***
     * <p>
     * 方法说明：获取选中的条目总数
     * </p>
     * <p>
     * 注意事项：
     * </p>
     * 
     * @return
     */
    public int getCheckedCount() {
        return checkedCount;
    }
    
    /***
     * <p>
     * 方法说明：重置选择项
     * </p>
     * <p>
     * 注意事项：
     * </p>
     * 
     */
    public void resetCheck() {
        // Outside edit mode nothing changes. Inside it, the count is zeroed, setEditModel(false)
        // clears the flags and the select-all state, and a refresh is posted because setEditModel
        // does not post one.
        if (isEditModel) {
            checkedCount = 0;
            setEditModel(false);
            updateUI();
        }
    }
    
    /***
     * <p>
     * 方法说明：设置数据并更新UI
     * </p>
     * <p>
     * 注意事项：
     * </p>
     * 
     * @param remoteFileList
     */
    public synchronized void setDataAndUpdateUI(List<RemoteFile> remoteFileList) {
        // A null argument is ignored and posts no refresh; an empty list clears every row.
        // checkedCount is not recomputed for the new data.
        if (remoteFileList != null) {
            this.remoteFileList.clear();
            this.remoteFileList.addAll(remoteFileList);
            updateUI();
        }
    }
    
    /***
     * <p>
     * 方法说明：更新UI
     * </p>
     * <p>
     * 注意事项：
     * </p>
     * 
     */
    private void updateUI() {
        // Posting lets background callers such as setDataAndUpdateUI trigger a redraw on the
        // handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }
    
    /***
     * <p>
     * 方法说明：获取选中的文件列表
     * </p>
     * <p>
     * 注意事项：
     * </p>
     * 
     * @return
     */
    public List<RemoteFile> getDownloadRemoteFile() {
        // Returns a new list of the checked entries in list order; changing it does not change the
        // adapter's data.
        List<RemoteFile> tempList = new ArrayList<RemoteFile>();
        for (RemoteFile remoteFile : remoteFileList) {
            if (remoteFile.isChecked()) {
                tempList.add(remoteFile);
            }
        }
        return tempList;
    }
    
    /**
     * <p>
     * 方法说明：选中事件所在条目
     * </p>
     * <p>
     * 注意事项：
     * </p>
     * 
     * @param position
     */
    public void changeCheckBox(int position) {
        // 容错判断,编辑模式下才可选
        if (position >= 0 && isEditModel) {
            RemoteFile remoteFile = remoteFileList.get(position);
            // 切换选中状态并更新选中总数
            if (remoteFile.isChecked()) {
                remoteFile.setChecked(false);
                --checkedCount;
            } else {
                remoteFile.setChecked(true);
                ++checkedCount;
            }
            // 更新数据状态
            updateUI();
        }
    }
    
    /**
     * <p>
     * 方法说明：判断是否全选
     * </p>
     * <p>
     * 注意事项：
     * </p>
     * 
     * @return
     */
    public boolean isAllChoose() {
        return isAllChoose;
    }
    
    /**
     * <p>
     * 方法说明：全选文件
     * </p>
     * <p>
     * 注意事项：
     * </p>
     * 
     * @param isChoose
     */
    public void chooseAllFile(boolean isChoose) {
        // 与原有状态不同则修改
        if (isAllChoose != isChoose) {
            // The tally is rebuilt so that it counts only files set in this pass, and directories
            // are neither changed nor counted. Example: 4 files and 2 directories give 4 for true
            // and 0 for false.
            checkedCount = 0;
            for (RemoteFile remoteFile : remoteFileList) {
                // 非文件夹修改属性
                if (!remoteFile.isDirectory()) {
                    remoteFile.setChecked(isChoose);
                    if (isChoose) {
                        ++checkedCount;
                    }
                }
            }
            // 更新数据状态
            updateUI();
            // The flag is stored after the refresh is posted; the refresh itself runs later on the
            // handler's thread.
            isAllChoose = isChoose;
        }
    }
}

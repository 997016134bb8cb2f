/*
 * Backs a ListView of remote files. Each row shows a type icon or a cached image thumbnail and the
 * name; files that are not folders also show a formatted size and a checkbox that is visible only
 * while the hosting activity reports edit mode. Selection lives in each RemoteFile's checked flag,
 * and the checkedCount field mirrors it. Every method that changes selection or replaces the data
 * ends in updateUI, which sends the count to the activity, shows its menu only for a non-zero
 * count, and redraws the list. The context must be a SharedFileBrowseActivity, since updateUI and
 * getView cast it to one.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.activity.SharedFileBrowseActivity;

import java.util.ArrayList;
import java.util.List;

public class SharedFileBrowseAdapter extends BaseAdapter
{
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * the adapter; the data-setting methods rely on this to change the list and notify on that
     * thread, normally the UI thread.
     */
    private final Handler  mHandler  =  new Handler();
    
    /**
     * Shared with the caller by reference, so the appends and clears below also change the
     * caller's list.
     */
    private List<RemoteFile> dataList;
    
    private LayoutInflater inflater;
    
    private Context context;
    
    private ListView listView;
    
    /**
     * Number of rows checked through this adapter; every selection method keeps it in step with
     * the flags, and it is reset to 0 whenever the data is replaced.
     */
    private int checkedCount;
    
    // 透明度最小单位
    private float singleTransparency = 0;
    
    /**
     * A null list is refused with a bare RuntimeException, so a list set here is never null.
     */
    public SharedFileBrowseAdapter(Context context, List<RemoteFile> dataList, ListView listView)
    {
        if(dataList == null)
        {
            throw new RuntimeException();
        }
        
        this.context = context;
        this.listView =  listView;
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
    }
    
    /**
     * Appends and redraws on the Handler thread; a null argument is ignored, and checkedCount and
     * the activity's menu are left as they are.
     */
    public void addDataAndUpdateUI(final List<RemoteFile> dataListTemp)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(dataListTemp != null)
                {
                    dataList.addAll(dataListTemp);
                    notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Toggles one row and moves checkedCount by one in the same direction, e.g. with 3 checked,
     * unchecking one gives 2; positions outside 0..getCount()-1 are ignored and nothing is
     * updated.
     */
    public void changeCheckBox(int position)
    {
        if(position < 0 || position > getCount() - 1)
        {
            return;
        }
        
        RemoteFile file = dataList.get(position);
        if(file.isChecked())
        {
            file.setChecked(false);
            --checkedCount;
        }
        else
        {
            file.setChecked(true);
            ++checkedCount;
        }
        
        updateUI();
    }
    
    /**
     * Restarts the count at 0 and checks only entries that are not folders, so 3 files and 2
     * folders give a checkedCount of 3; folders keep whatever flag they had.
     */
    public void checkAll()
    {
        // 选中数量
        checkedCount = 0;
        for(RemoteFile file : dataList)
        {
            if(!file.isDirectory())
            {
                file.setChecked(true);
                ++checkedCount;
            }
        }
        
        updateUI();
    }
     
    /**
     * Returns without touching the view when either argument is null.
     */
    private void setRemoteFileIcon(RemoteFile file, ImageView view)
    {
        if(file == null || view == null)
        {
            return;
        }

        String absPath = file.getAbsolutePath();
        // The tag is set on every bind, so a recycled ImageView always carries the path of the
        // file it now shows.
        view.setTag(absPath);
        if(file.isDirectory())
        {
            // 文件夹
            view.setImageResource(R.drawable.folder_type);
        }
        else
        {
            // The type comes from the file name alone; install packages and unmatched types get
            // the generic icon.
            FileType fileType = FileType.getFileType(file.getName());
            switch (fileType)
            {
                case AUDIO:
                    view.setImageResource(R.drawable.music_type);
                    break;
                case IMAGE:
                    // A cached thumbnail is used only when the loader both reports a cache entry
                    // and returns a drawable; if either fails, the generic image icon is shown.
                    if(AsyncThumbnailLoader.getInstance(context.getApplicationContext()).hasCacheFile(absPath))
                    {
                        // 如果本地有对应存储缩略图
                        Drawable cacheThumb = AsyncThumbnailLoader.getInstance(
                                context.getApplicationContext()).loadDrawable(absPath, null);
                        if(cacheThumb != null)
                        {
                            view.setImageDrawable(cacheThumb);
                        }
                        else
                        {
                            view.setImageResource(R.drawable.image_type);
                        }
                    }
                    else
                    {
                        view.setImageResource(R.drawable.image_type);
                    }
                    break;
                case DOCUMENT:
                    // Documents get a second lookup by name for a specific icon, and an unknown
                    // kind falls back to the generic icon.
                    DocumentType documentType = DocumentType.getDocumentType(file.getName());
                    switch (documentType)
                    {
                        case WORD:
                            view.setImageResource(R.drawable.word_type);
                            break;
                        case EXCEL:
                            view.setImageResource(R.drawable.excel_type);
                            break;
                        case PDF:
                            view.setImageResource(R.drawable.pdf_type);
                            break;
                        case PPT:
                            view.setImageResource(R.drawable.ppt_type);
                            break;
                        case TXT:
                            view.setImageResource(R.drawable.txt_type);
                            break;
                        default:
                            view.setImageResource(R.drawable.others_type);
                            break;
                    }
                    break;
                case VIDEO:
                    view.setImageResource(R.drawable.video_type);
                    break;
                case INSTALLPACKAGE:
                    view.setImageResource(R.drawable.others_type);
                    break;
                default:
                    view.setImageResource(R.drawable.others_type);
                    break;
            }
            
        }
    }
    
    /**
     * Both branches report the same count and differ only in showing the activity's menu, so zero
     * selected rows hides it.
     */
    private void updateUI()
    {
        if(checkedCount == 0)
        {
            ((SharedFileBrowseActivity) context).setCheckedNumText(checkedCount);
            ((SharedFileBrowseActivity) context).showMenu(false);
        }
        else
        {
            ((SharedFileBrowseActivity) context).setCheckedNumText(checkedCount);
            ((SharedFileBrowseActivity) context).showMenu(true);
        }
        
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount()
    {
        return dataList != null ? dataList.size() : 0;
    }
    
    @Override
    public Object getItem(int position)
    {
        // There is no range check, so a position outside the list makes List.get throw.
        return dataList.get(position);
    }
    
    public int getCheckedCount()
    {
        return checkedCount;
    }

    /**
     * Builds a new list, in adapter order, of every entry whose checked flag is set; it is empty
     * when nothing is checked.
     */
    public List<RemoteFile> getCheckedFileList()
    {
        List<RemoteFile> list = new ArrayList<RemoteFile>();
        for(RemoteFile file : dataList)
        {
            if(file.isChecked())
            {
                list.add(file);
            }
        }
        
        return list;
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        ItemHolder holder = null;
        // New rows are inflated without a parent and cache their child views in an ItemHolder tag;
        // recycled rows read that tag back.
        if(convertView == null)
        {
            view = inflater.inflate(R.layout.shared_file_browse_list_item, null);
            holder = new ItemHolder();
            
            holder.layout = (RelativeLayoutExp) view.findViewById(R.id.remoteFileLayout);
            holder.remoteFileIcon = (ImageView) view.findViewById(R.id.remoteFileIcon);
            holder.remoteFileFolderMark = (ImageView) view.findViewById(R.id.remoteFileFolderMark);
            holder.remoteFileName = (TextView) view.findViewById(R.id.remoteFileName);
            holder.remoteFileSize = (TextView) view.findViewById(R.id.remoteFileSize);
            holder.remoteFileCheckBox = (CheckBox) view.findViewById(R.id.remoteFileCheckBox);
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ItemHolder) view.getTag();
        }

        // A position outside 0..getCount()-1 returns the row without rebinding it.
        if(position >= 0 && position <= getCount() - 1)
        {
            RemoteFile file = (RemoteFile) getItem(position);
            // These are hidden first so a recycled row never keeps the folder mark, size or
            // checkbox of its previous file; the branches below show again only what the current
            // entry needs.
            holder.remoteFileFolderMark.setVisibility(View.INVISIBLE);
            holder.remoteFileSize.setVisibility(View.INVISIBLE);
            holder.remoteFileCheckBox.setVisibility(View.INVISIBLE);
            
            if(file.isDirectory())
            {
                // 文件夹
                holder.remoteFileFolderMark.setVisibility(View.VISIBLE);
            }
            else
            {
                // 文件
                holder.remoteFileSize.setText(FileUtil.formateFileSizeUnit(file.getSize()));
                holder.remoteFileSize.setVisibility(View.VISIBLE);
                // 显示复选框
                if(((SharedFileBrowseActivity)context).isEditMode())
                {
                    // 编辑模式
                    holder.remoteFileCheckBox.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.remoteFileCheckBox.setVisibility(View.INVISIBLE);
                }
            }
            
            holder.remoteFileName.setText(file.getName());
            
            setRemoteFileIcon(file, holder.remoteFileIcon);
            // The checked state is applied even when the checkbox is hidden, so it is already
            // correct when edit mode shows the box.
            if(file.isChecked())
            {
                holder.remoteFileCheckBox.setChecked(true);
            }
            else
            {
                holder.remoteFileCheckBox.setChecked(false);
            }
        }
        
        return view;
    }
    
    /**
     * Clears every entry, folders included, and the zero count makes updateUI hide the activity's
     * menu.
     */
    public void resetCheck()
    {
        // 选中重置
        for(RemoteFile file : dataList)
        {
            file.setChecked(false);
        }
        
        // 选中数量重置
        checkedCount = 0;
        
        updateUI();
    }
    
    public void setDataAndUpdateUI(List<RemoteFile> dataListTemp)
    {
        setDataAndUpdateUI(dataListTemp, null);
    }
    
    /**
     * Replaces the contents on the Handler thread; because clear runs before addAll, the argument
     * must be a different list from the adapter's own.
     */
    public void setDataAndUpdateUI(final List<RemoteFile> dataListTemp, final CallBack callBack)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(dataListTemp != null)
                {
                    dataList.clear();
                    dataList.addAll(dataListTemp);
                    
                    // 选中数量重置
                    checkedCount = 0;
                    // Selection is reset along with the data, so updateUI reports 0 and hides the
                    // menu before the callback runs.
                    updateUI();
                    
                    // The callback runs only after the new data is in place and redrawn; a null
                    // list skips both.
                    if(callBack != null)
                    {
                        callBack.call();
                    }
                }
            }
        });
    }

    /**
     * Caches a row's child views so that getView binds them through fields.
     */
    public final static class ItemHolder
    {
        RelativeLayoutExp layout;
        
        ImageView remoteFileIcon;
        
        ImageView remoteFileFolderMark;

        TextView remoteFileName;
        
        TextView remoteFileSize;
        
        CheckBox remoteFileCheckBox;
    }
}

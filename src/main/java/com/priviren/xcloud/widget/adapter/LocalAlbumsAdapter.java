/*
 * Backs a sticky-header photo grid of local media grouped by month, with an upload mode in which
 * cells and month headers show checkboxes. Month groups arrive through the set, add and clear
 * methods, each posted through ThreadUtils.runOnUIThread with the adapter's handler.
 * updateLocalFile flattens the groups into three lists: localTempFiles, where each run of up to
 * three files is preceded by a shared placeholder; a month-keyed map of those padded lists; and
 * realLocalFiles, which has no padding. getView and getHeaderView read these lists, and
 * getRealPosition and getTempPosition convert between padded and unpadded indexes. Selection lives
 * in each LocalFile's upload flag and each month's checked flag, and changeTextNum shows the
 * selected count in the bottom bar and toggles the activity's upload button.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.domain.LocalMonthMedia;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.thirdparty.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.activity.LocalAlbumsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 自定义Adapter， 用于显示本地照片相册界面
 */
public class LocalAlbumsAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter, AdapterInterface
{
    /**
     * 按月来拆分的本地媒体文件
     */
    private List<LocalMonthMedia> localMonthMediaList = new ArrayList<LocalMonthMedia>();
    /**
     * 临时文件列表，使用被GridView显示的数据
     */
    private List<LocalFile> localTempFiles = new ArrayList<LocalFile>();
    /**
     * 实际的文件列表（对应LocalMonthMedia里面的文件列表）
     */
    private List<LocalFile> realLocalFiles = new ArrayList<LocalFile>();
    /**
     * Maps each month string to that month's padded file list as built by updateLocalFile.
     * getCountForHeader reads its sizes, so header counts include placeholders. Because month
     * strings are the keys, two groups with an equal month keep only the later list.
     */
    private HashMap<String, List<LocalFile>> stringListHashMap = new HashMap<String, List<LocalFile>>();
    /**
     * 是否处于上传模式
     */
    private boolean isUploadModel = false;
    private Context context;
    private LayoutInflater layoutInflater;
    private RelativeLayout bottomLayout;
    private GridView gridView;
    /**
     * Created when the adapter is constructed and passed to ThreadUtils.runOnUIThread by updateUI
     * and the set, add and clear methods, which call notifyDataSetChanged inside the posted
     * runnable.
     */
    private Handler handler = new Handler();
    private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();
    /**
     * 最初加载的数据
     */
    private int initSize = 32;
    /**
     * Each prefix is joined with a position, giving tags such as head_checkbox_2 on header
     * checkboxes and checkbox_5 on cell checkboxes.
     */
    public final String HEAD_CHECKBOX_TAG_PREFIX = "head_checkbox_";
    public final String CHECKBOX_TAG_PREFIX = "checkbox_";
    /**
     * isTempFile recognises placeholders by this file name alone, so getView hides any LocalFile
     * whose file name equals it.
     */
    public final String TEMP_FILE_NAME = "Temp";
    /**
     * getView reads this while binding; volatile makes a value written through setBusy on another
     * thread visible. While it is true, cells only take bitmaps that are already cached.
     */
    private volatile boolean isBusy = false;
    /**
     * 临时文件
     */
    private LocalFile tempFile = new LocalFile();
    
    
    public LocalAlbumsAdapter(Context context, RelativeLayout bottomLayout, GridView gridView)
    {
        this.context = context;
        this.bottomLayout = bottomLayout;
        layoutInflater = LayoutInflater.from(context);
        this.gridView = gridView;
        
        // Clamps initSize so the loop below never indexes past localTempFiles. The lists are still
        // empty here, so with no data initSize becomes 0.
        if (getCount() < initSize)
        {
            initSize = getCount();
        }
        
        // Gives the placeholder a file whose name matches TEMP_FILE_NAME so that isTempFile
        // recognises it.
        tempFile.setFile(new File(TEMP_FILE_NAME));
        
        for (int i = 0; i < initSize; i++)
        {
            localTempFiles.get(i).setShow(true);
        }
    }
    
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }
    
    @Override
    public int getCountForHeader(int header)
    {
        // Header index equals month-group index, since getNumHeaders counts localMonthMediaList.
        // The result is the padded size, for example 10 for a month of 7 files, so the header
        // spans exactly the positions its files occupy in localTempFiles.
        LocalMonthMedia keyInfo = localMonthMediaList.get(header);
        List<LocalFile> localFileList = stringListHashMap.get(keyInfo.getMonth());
        
        if (localFileList == null)
        {
            return 0;
        }
        else
        {
            return localFileList.size();
        }
    }
    
    @Override
    public int getNumHeaders()
    {
        return localMonthMediaList == null ? 0 : localMonthMediaList.size();
    }
    
    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup)
    {
        HeaderViewHolder viewHolder = null;
        if (view == null)
        {
            view = layoutInflater.inflate(R.layout.local_ablums_head_layout, viewGroup, false);
            viewHolder = new HeaderViewHolder();
            viewHolder.textView = (TextView)view.findViewById(R.id.fileDateTxv);
            viewHolder.fileYearTxv = (TextView)view.findViewById(R.id.fileYearTxv);
            viewHolder.checkBox = (CheckBox)view.findViewById(R.id.checkBox);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (HeaderViewHolder)view.getTag();
        }
        
        if (position >= 0 && position <= getCount() - 1)
        {
            LocalMonthMedia keyInfo = localMonthMediaList.get(position);
            
            // Groups flagged as last week show fixed strings instead of a parsed month.
            if (keyInfo.isLastWeek())
            {
                viewHolder.textView.setText(context.getString(R.string.local_album_video_last_text));
                viewHolder.fileYearTxv.setText(context.getString(R.string.local_album_video_week_text));
            }
            else
            {
                // The month string is split on the slash. The part after it goes in the main text,
                // and the part before it, prefixed with a slash, goes in the year text. A month
                // string without a slash would throw here.
                String[] strs = keyInfo.getMonth().split("/");
                viewHolder.textView.setText(strs[1]);
                viewHolder.fileYearTxv.setText("/" + strs[0]);
            }
            
            if (isUploadModel)
            {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            
            viewHolder.checkBox.setChecked(keyInfo.isChecked());
            // The tag is rewritten on every bind because a reused header view may now stand for a
            // different month.
            viewHolder.checkBox.setTag(HEAD_CHECKBOX_TAG_PREFIX + position);
        }
        
        return view;
    }
    
    protected class HeaderViewHolder
    {
        TextView textView;
        TextView fileYearTxv;
        CheckBox checkBox;
    }
    
    @Override
    public int getCount()
    {
        // Counts padded entries, placeholders included, so grid positions index localTempFiles
        // directly; getRealCount gives the count without placeholders.
        return localTempFiles == null ? 0 : localTempFiles.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return localTempFiles == null ? null : localTempFiles.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    protected class ItemViewHolder
    {
        public ImageView imageView;
        public CheckBox checkBox;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup viewGroup)
    {
        ItemViewHolder viewHolder = null;
        
        if (view == null)
        {
            viewHolder = new ItemViewHolder();
            view = layoutInflater.inflate(R.layout.local_ablums_item_layout, null);
            viewHolder.imageView = (ImageView)view.findViewById(R.id.photo);
            viewHolder.checkBox = (CheckBox)view.findViewById(R.id.checkBox);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ItemViewHolder)view.getTag();
        }
        
        if (position >= 0 && position <= getCount() - 1)
        {
            LocalFile localFile = (LocalFile)getItem(position);
            
            // Null entries, entries without a file and placeholders are bound as empty cells with
            // the image tag set to the position instead of a path, so a pending image callback
            // that searches by path cannot land on this view.
            if (null == localFile || null == localFile.getFile() || isTempFile(localFile))
            {
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.imageView.setTag(position);
                viewHolder.imageView.setImageBitmap(null);
                viewHolder.checkBox.setTag(CHECKBOX_TAG_PREFIX + position);
            }
            else
            {
                final String path = localFile.getFile().getAbsolutePath();
                boolean isUpload = localFile.isUpload();
                
                viewHolder.imageView.setVisibility(View.VISIBLE);
                
                try
                {
                    // The load callback below searches the grid for this path tag. A recycled view
                    // gets its new path here, so a late callback for its old file finds nothing
                    // and never shows the wrong picture.
                    viewHolder.imageView.setTag(path);
                    viewHolder.checkBox.setTag(CHECKBOX_TAG_PREFIX + position);
                    
                    if (isUploadModel)
                    {
                        viewHolder.checkBox.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        viewHolder.checkBox.setVisibility(View.GONE);
                    }
                    
                    // The checkbox mirrors the upload flag even while hidden, so entering upload
                    // mode shows existing selections on the next refresh.
                    if (isUpload)
                    {
                        viewHolder.checkBox.setChecked(true);
                    }
                    else
                    {
                        viewHolder.checkBox.setChecked(false);
                    }
                    
                    // Sets the default picture first so a recycled view never keeps the previous
                    // file's image while the new one is pending or if none arrives.
                    viewHolder.imageView.setImageResource(R.drawable.defult_pic);
                    
                    // 滚动时只从缓存取图片
                    if (!isBusy)
                    {
                        // A non-null return is shown at once. Bitmaps delivered to the callback
                        // are applied by looking up the view by path in the grid, not through this
                        // holder, whose view may have been rebound by then.
                        Bitmap bitmap = imageCacheUtil.loadBitmap(path, new ImageCacheUtil.ImageCallback()
                        {
                            @Override
                            public void imageLoaded(Bitmap bitmap)
                            {
                                if (bitmap != null)
                                {
                                    ImageView imageView = (ImageView)gridView.findViewWithTag(path);
                                    if (imageView != null)
                                    {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        });
                        
                        if (bitmap != null)
                        {
                            viewHolder.imageView.setImageBitmap(bitmap);
                        }
                    }
                    else
                    {
                        // While busy, only an already cached bitmap is used; otherwise the default
                        // picture stays until a later bind with isBusy false.
                        if (imageCacheUtil.hasBitmapInCache(path))
                        {
                            Bitmap bitmap = imageCacheUtil.loadBitmapFromCache(path);
                            viewHolder.imageView.setImageBitmap(bitmap);
                        }
                    }
                }
                catch (OutOfMemoryError error)
                {
                    // An OutOfMemoryError inside the block is only logged, and the view is
                    // returned as far as it was bound.
                    error.printStackTrace();
                }
            }
        }
        
        return view;
    }
    
    @Override
    public void updateUI()
    {
        // Only notifies and leaves the lists as they are, so it suits flag changes such as upload
        // or checked, not changes to the month groups.
        ThreadUtils.runOnUIThread(handler, new Runnable()
        {
            @Override
            public void run()
            {
                notifyDataSetChanged();
            }
        });
    }
    
    @Override
    public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp)
    {
        ThreadUtils.runOnUIThread(handler, new Runnable()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void run()
            {
                // A null list changes nothing and skips the refresh.
                if (dataListTemp != null)
                {
                    // This is an unchecked cast, so the list must hold LocalMonthMedia. The
                    // context must also be a LocalAlbumsActivity, which sorts the combined groups
                    // before they are flattened.
                    localMonthMediaList.addAll((List<LocalMonthMedia>)dataListTemp);
                    (((LocalAlbumsActivity)context)).sortFiles(localMonthMediaList);
                    
                    updateLocalFile();
                    notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Rebuilds all three derived lists from localMonthMediaList and clears every file's upload
     * flag along the way, so a caller that must keep a selection, as removeLocalFile does, saves
     * it first. Month checked flags are left untouched.
     */
    private void updateLocalFile()
    {
        localTempFiles.clear();
        stringListHashMap.clear();
        realLocalFiles.clear();
        
        for (LocalMonthMedia keyInfo : localMonthMediaList)
        {
            for (LocalFile file : keyInfo.getLocalFileList())
            {
                file.setUpload(false);
            }
            
            List<LocalFile> localFileList = new ArrayList<LocalFile>();
            localFileList.addAll(keyInfo.getLocalFileList());
            realLocalFiles.addAll(keyInfo.getLocalFileList());
            
            // Counts the placeholders, one per started group of three. For 7 files, 7/3 is 2 with
            // remainder 1, so there are 3 placeholders.
            int num = localFileList.size() / 3;
            int rem = localFileList.size() % 3;
            
            if (rem > 0)
            {
                num++;
            }
            
            // 每行3个文件前插入一个临时文件占位
            for (int i = 0; i < num; i++)
            {
                // Each earlier insertion shifts the later files by one, so slot i lands at 4*i.
                // For 7 files the list becomes T f0 f1 f2 T f3 f4 f5 T f6, ten entries, with
                // placeholders at 0, 4 and 8.
                localFileList.add(i * 3 + i, tempFile);
            }
            
            stringListHashMap.put(keyInfo.getMonth(), localFileList);
            // localTempFiles is the months' padded lists joined in localMonthMediaList order,
            // which is what adapter positions index.
            localTempFiles.addAll(localFileList);
        }
    }
    
    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp)
    {
        setDataAndUpdateUI(dataListTemp, null);
    }
    
    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callback)
    {
        ThreadUtils.runOnUIThread(handler, new Runnable()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void run()
            {
                if (dataListTemp != null)
                {
                    // Replaces rather than appends, and unlike addDataAndUpdateUI it does not ask
                    // the activity to sort. The callback runs after the refresh and only when the
                    // list is non-null.
                    localMonthMediaList.clear();
                    localMonthMediaList.addAll((List<LocalMonthMedia>)dataListTemp);
                    updateLocalFile();
                    notifyDataSetChanged();
                    
                    if (callback != null)
                    {
                        callback.call();
                    }
                }
            }
        });
    }
    
    @Override
    public void clearDataAndUpdateUI()
    {
        ThreadUtils.runOnUIThread(handler, new Runnable()
        {
            @Override
            public void run()
            {
                localMonthMediaList.clear();
                localTempFiles.clear();
                realLocalFiles.clear();
                stringListHashMap.clear();
                notifyDataSetChanged();
            }
        });
    }
    
    /**
     * Clears the same lists as clearDataAndUpdateUI, but on the calling thread and without
     * notifying, so the grid is not told until something else notifies it.
     */
    public void clearData()
    {
        localMonthMediaList.clear();
        localTempFiles.clear();
        realLocalFiles.clear();
        stringListHashMap.clear();
    }
    
    /**
     * 是否是临时的文件对象
     */
    public boolean isTempFile(LocalFile localFile)
    {
        return localFile != null && localFile.getFile() != null ? TEMP_FILE_NAME.equals(localFile.getFile().getName())
            : false;
    }
    
    /**
     * Removes the file from every month group by the list's equality check, then rebuilds. Since
     * updateLocalFile clears all upload flags, the files selected beforehand are captured first
     * and re-marked afterwards. Nothing here notifies the grid.
     */
    public void removeLocalFile(LocalFile indexfile)
    {
        List<LocalFile> checkedFiles = getNeedUploadFile();
        for (LocalMonthMedia keyInfo : localMonthMediaList)
        {
            keyInfo.getLocalFileList().remove(indexfile);
        }
        updateLocalFile();
        for (LocalFile localFile : checkedFiles)
        {
            localFile.setUpload(true);
        }
    }
    
    /**
     * Returns the adapter's own list, not a copy, so a caller's changes alter the adapter's
     * groups.
     */
    public List<LocalMonthMedia> getRealLocalMonthMediaList()
    {
        return localMonthMediaList;
    }
    
    /**
     * 获取显示列表对应实际列表的位置
     */
    public int getRealPosition(int tempPosition)
    {
        // Maps a padded display position to the index of the same file in realLocalFiles by
        // comparing absolute paths, and the first match wins. In a lone month of 7 files, display
        // position 5 holds f3 and yields 3. With no match, the position comes back unchanged.
        LocalFile tempFile = (LocalFile)getItem(tempPosition);
        
        if (tempFile == null || tempFile.getFile() == null)
        {
            return tempPosition;
        }
        else
        {
            String path = tempFile.getFile().getAbsolutePath();
            
            for (int i = 0; i < realLocalFiles.size(); i++)
            {
                LocalFile realLocalFile = realLocalFiles.get(i);
                if (realLocalFile != null && realLocalFile.getFile() != null)
                {
                    if (path.equals(realLocalFile.getFile().getAbsolutePath()))
                    {
                        return i;
                    }
                }
            }
            return tempPosition;
        }
    }
    
    /**
     * 获取真实列表对应显示列表的位置
     */
    public int getTempPosition(int realPosition)
    {
        // realPosition must be within 0 to getRealCount() minus 1. The search then runs the other
        // way: in a lone month of 7 files, real index 3 yields display position 5.
        LocalFile tempFile = getRealLocalFileItem(realPosition);
        
        if (tempFile == null || tempFile.getFile() == null)
        {
            return realPosition;
        }
        else
        {
            String path = tempFile.getFile().getAbsolutePath();
            
            for (int i = 0; i < localTempFiles.size(); i++)
            {
                LocalFile realLocalFile = localTempFiles.get(i);
                if (realLocalFile != null && realLocalFile.getFile() != null)
                {
                    if (path.equals(realLocalFile.getFile().getAbsolutePath()))
                    {
                        return i;
                    }
                }
            }
            
            return realPosition;
        }
    }
    
    public int getRealCount()
    {
        return realLocalFiles == null ? 0 : realLocalFiles.size();
    }
    
    public LocalFile getRealLocalFileItem(int position)
    {
        return realLocalFiles == null ? null : realLocalFiles.get(position);
    }
    
    /**
     * 当头部被点击时
     */
    public void onClickHeader(int position)
    {
        // Toggles the month's checked flag and sets every file in that month to the new state,
        // overriding individual choices. The month's own list holds no placeholders, so they are
        // left alone.
        LocalMonthMedia keyInfo = localMonthMediaList.get(position);
        boolean isChecked;
        
        if (keyInfo.isChecked())
        {
            isChecked = false;
        }
        else
        {
            isChecked = true;
        }
        
        keyInfo.setChecked(isChecked);
        
        for (LocalFile localFile : keyInfo.getLocalFileList())
        {
            localFile.setUpload(isChecked);
        }
        
        changeTextNum();
        updateUI();
    }
    
    /**
     * 更新选择的文件数量
     */
    public void changeTextNum()
    {
        // Counts flagged entries in the padded list. More than one uses the plural string and
        // exactly one the singular, both parsed as HTML. Zero shows the no-selection text and
        // disables the activity's upload button.
        int count = getNeedUploadFile().size();
        TextView textView = (TextView)bottomLayout.findViewById(R.id.localFileNumTxv);
        LocalAlbumsActivity localAlbumsActivity = (LocalAlbumsActivity)context;
        
        if (count > 0)
        {
            if (count > 1)
            {
                textView.setText(Html.fromHtml(context.getString(R.string.local_file_checked_nums, count)));
            }
            else
            {
                textView.setText(Html.fromHtml(context.getString(R.string.local_file_checked_num, count)));
            }
            
            localAlbumsActivity.setUploadBtnEnable(true);
        }
        else
        {
            textView.setText(R.string.unchoose_file_text);
            localAlbumsActivity.setUploadBtnEnable(false);
        }
    }
    
    public void showMenu()
    {
        if (isUploadModel)
        {
            // isShown is true only when the bar and all its ancestors are visible, so the
            // animation plays only on a real change of visibility.
            if (!bottomLayout.isShown())
            {
                bottomLayout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_in);
                bottomLayout.setAnimation(animation);
            }
        }
        else
        {
            if (bottomLayout.isShown())
            {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.menu_anim_out);
                bottomLayout.setAnimation(animation);
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * 重置选择状态
     */
    public void resetCheck()
    {
        // Clears flags through the padded list, which also reaches the shared placeholder, then
        // clears the month flags. It updates the counter but does not notify the grid, so
        // checkboxes change only on the next refresh.
        for (LocalFile localFile : localTempFiles)
        {
            localFile.setUpload(false);
        }
        
        for (LocalMonthMedia keyInfo : localMonthMediaList)
        {
            keyInfo.setChecked(false);
        }
        changeTextNum();
    }
    
    /**
     * 设置上传模式
     */
    public void setUploadModel(boolean isUploadModel)
    {
        // 如果由上传状态回复到正常状态，则重置数据
        if (this.isUploadModel != isUploadModel)
        {
            // Entering upload mode keeps any flags already set; only leaving it clears them.
            if (!isUploadModel)
            {
                for (LocalMonthMedia keyInfo : localMonthMediaList)
                {
                    for (LocalFile localFile : keyInfo.getLocalFileList())
                    {
                        localFile.setUpload(false);
                    }
                    keyInfo.setChecked(false);
                }
            }
            
            // The flag must be set before showMenu, which reads it to decide whether to slide the
            // bar in or out.
            this.isUploadModel = isUploadModel;
            showMenu();
            changeTextNum();
            updateUI();
        }
    }
    
    public boolean isUploadModel()
    {
        return isUploadModel;
    }
    
    /**
     * Builds a new list on each call in display order, so files come grouped by month in
     * localTempFiles order.
     */
    public List<LocalFile> getNeedUploadFile()
    {
        List<LocalFile> localFileList = new ArrayList<LocalFile>();
        
        for (LocalFile localFile : localTempFiles)
        {
            if (localFile.isUpload())
            {
                localFileList.add(localFile);
            }
        }
        
        return localFileList;
    }
    
    public boolean isBusy()
    {
        return isBusy;
    }
    
    /**
     * Affects only cells bound afterwards; cells already on screen keep their images until they
     * are rebound.
     */
    public void setBusy(boolean isBusy)
    {
        this.isBusy = isBusy;
    }
}

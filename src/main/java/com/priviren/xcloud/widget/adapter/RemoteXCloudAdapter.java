/*
 * Backs a ListView of remote files, binding each RemoteFile to a row with a type icon, an optional
 * folder mark, a size label and a checkbox whose visibility follows the activity's edit mode. Data
 * arrives through the AdapterInterface methods, which post list changes onto the UI thread through
 * a Handler. After each set or add, the adapter rebuilds a parallel image-only list and a position
 * map, so an image viewer can convert between full-list and image-list indices. Checked state
 * lives on each RemoteFile, with a running total in checkedCount that is pushed to
 * RemoteXCloudActivity, so the Context passed in must be that activity.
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
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.ImageFile;
import com.priviren.xcloud.domain.RemoteFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.activity.RemoteXCloudActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RemoteXCloudAdapter extends BaseAdapter implements AdapterInterface {
    private Context context;
    private LayoutInflater inflater;

    private Handler mHandler = new Handler();

    private List<RemoteFile> dataList = new ArrayList<RemoteFile>();
    private List<ImageFile> imageFiles = new ArrayList<ImageFile>();
    /**
     * Keyed by position in dataList; only rows classed as IMAGE get an entry, and each value
     * carries both that position and the row's index in imageFiles.
     */
    private HashMap<Integer, RemoteImageIndex> imageIndexMap = new HashMap<Integer, RemoteImageIndex>(); //图片文件列表中第N个图片与数据列表中index的对应关系
    private ListView listView;

    /**
     * Each row's checkbox is tagged with this prefix plus its position, so updateCheckBoxUI can
     * find one checkbox with findViewWithTag instead of redrawing the whole list.
     */
    private final String CHECKBOX_PRE = "CheckBox";
    /**
     * Kept by adding and subtracting in changeCheckBox, checkAll and resetCheck rather than by
     * counting dataList; setting, adding or clearing data leaves it unchanged.
     */
    private int checkedCount;

    public RemoteXCloudAdapter(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (dataList != null) {
            return dataList.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemHolder itemHolder;
        if (convertView == null) { //第一次初始化Item
            convertView = inflater.inflate(R.layout.remote_xcloud_list_item_layout, null);
            itemHolder = new ItemHolder();
            itemHolder.remoteFileIcon = (ImageView) convertView.findViewById(R.id.remoteFileIcon);
            itemHolder.remoteFileFolderMark = (ImageView) convertView.findViewById(R.id.remoteFileFolderMark);
            itemHolder.remoteFileName = (TextView) convertView.findViewById(R.id.remoteFileName);
            itemHolder.remoteFileSize = (TextView) convertView.findViewById(R.id.remoteFileSize);
            itemHolder.remoteFileCheckBox = (CheckBox) convertView.findViewById(R.id.remoteFileCheckBox);
            convertView.setTag(itemHolder);
        }
        else { //可从内存中得到Item
            itemHolder = (ItemHolder) convertView.getTag();
        }
        // Returns the row unbound when the position lies outside dataList, e.g. position 5 with
        // only 5 items.
        if (position < 0 || position > getCount() - 1) {
            return convertView;
        }
        RemoteFile remoteFile = (RemoteFile) getItem(position);
        //初始化
        itemHolder.remoteFileFolderMark.setVisibility(View.INVISIBLE);
        itemHolder.remoteFileSize.setVisibility(View.GONE);
        itemHolder.remoteFileCheckBox.setVisibility(View.INVISIBLE);
        // The tag is rewritten on every bind because a recycled checkbox still holds the tag of
        // the position it showed before.
        itemHolder.remoteFileCheckBox.setTag(CHECKBOX_PRE + position);

        // The cast fails with ClassCastException unless the adapter was built with a
        // RemoteXCloudActivity as its Context.
        RemoteXCloudActivity remoteXCloudActivity = (RemoteXCloudActivity) context;
        if (remoteFile.isDirectory()) {
            if (remoteXCloudActivity.isEditMode()) { //编辑模式
                // INVISIBLE still takes layout space while GONE does not, so in edit mode folder
                // rows keep the checkbox's width but cannot be checked.
                itemHolder.remoteFileCheckBox.setVisibility(View.INVISIBLE);
            }
            else { //播放模式
                itemHolder.remoteFileCheckBox.setVisibility(View.GONE);
            }
            itemHolder.remoteFileFolderMark.setVisibility(View.VISIBLE);
        }
        else {   
            itemHolder.remoteFileSize.setText(FileUtil.formateFileSizeUnit(remoteFile.getSize(), 2));
            itemHolder.remoteFileSize.setVisibility(View.VISIBLE);
            if (remoteXCloudActivity.isEditMode()) { //编辑模式
                itemHolder.remoteFileCheckBox.setVisibility(View.VISIBLE);
            }
            else { //播放模式
                itemHolder.remoteFileCheckBox.setVisibility(View.GONE);
            }
        }
        itemHolder.remoteFileName.setText(remoteFile.getName());
        setRemoteFileIcon(remoteFile, itemHolder.remoteFileIcon);
        // Set in both branches so a recycled checkbox never keeps the previous row's checked
        // state.
        if (remoteFile.isChecked()) {
            itemHolder.remoteFileCheckBox.setChecked(true);
        }
        else { 
            itemHolder.remoteFileCheckBox.setChecked(false);
        }
        return convertView;
    }

    private void setRemoteFileIcon(RemoteFile remoteFile, ImageView imageView) {
        if (remoteFile == null || imageView == null) {
            return;
        }
        String url = remoteFile.getAbsolutePath();
        // The absolute path is the tag the async loader uses to find this ImageView later.
        imageView.setTag(url);  // 异步加载图片时需要
        if (remoteFile.isDirectory()) {
            imageView.setImageResource(R.drawable.public_file_type_icon_folder);
        }
        else {
            FileType type = FileType.getFileType(remoteFile.getName());
            switch (type) {
                case IMAGE:
                    // A thumbnail is used only when the loader already has it cached, and no
                    // callback is passed; otherwise the generic image icon is shown.
                    if (AsyncThumbnailLoader.getInstance(context.getApplicationContext()).hasCacheFile(url)) {
                        Drawable drawable = AsyncThumbnailLoader.getInstance(context.getApplicationContext()).loadDrawable(url, null);
                        if (drawable != null) {
                            imageView.setImageDrawable(drawable);
                        }
                        else {
                            imageView.setImageResource(R.drawable.public_file_type_icon_image);
                        }
                    }
                    else {
                        imageView.setImageResource(R.drawable.public_file_type_icon_image);
                    }
                    break;

                case AUDIO:
                    imageView.setImageResource(R.drawable.public_file_type_icon_audio);
                    break;

                case VIDEO:
                    imageView.setImageResource(R.drawable.public_file_type_icon_video);
                    break;

                case DOCUMENT:
                    imageView.setImageResource(R.drawable.public_file_type_icon_document);
                    break;

                // Install packages share the unknown-type icon with the default case.
                case INSTALLPACKAGE:
                    imageView.setImageResource(R.drawable.public_file_type_icon_unkown);
                    break;

                default:
                    imageView.setImageResource(R.drawable.public_file_type_icon_unkown);
                    break;
            }
        }
    }

    @Override
    public void updateUI() {
        // Posts to the UI thread, refreshes the checked-count text, then rebinds every visible
        // row.
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {
            @Override
            public void run() {
                RemoteXCloudActivity remoteXCloudActivity = (RemoteXCloudActivity) context;
                remoteXCloudActivity.setCheckedNumText(checkedCount);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {
            @Override
            public void run() {
                if (dataListTemp != null) {
                    // Unchecked cast: elements that are not RemoteFile fail later, where getView
                    // reads them as RemoteFile.
                    dataList.addAll((List<RemoteFile>) dataListTemp);
                    // The image list is rebuilt before notifyDataSetChanged so image indices match
                    // the new rows.
                    updateImageFileList();
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
        setDataAndUpdateUI(dataListTemp, null);
    }

    @Override
    public synchronized void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callback) {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {
            @Override
            public void run() {
                if (dataListTemp != null) {
                    dataList.clear();
                    dataList.addAll((List<RemoteFile>) dataListTemp);
                    updateImageFileList();
                    notifyDataSetChanged();
                    if (callback != null) {
                        callback.call();
                    }
                }
            }
        });
    }

    /**
     * Walks dataList in order, e.g. [img1, dir, img2, text] with img1 and img2 classed IMAGE gives
     * imageFiles [img1, img2] and map {0→(0,0), 2→(2,1)}.
     */
    private synchronized void updateImageFileList() {
        imageFiles.clear();
        imageIndexMap.clear();
        int remoteIndex = 0, imgIndex = 0;
        for (RemoteFile remoteFile : dataList) {
            FileType type = FileType.getFileType(remoteFile.getName());
            if (type == FileType.IMAGE) {
                ImageFile imageFile = new ImageFile(remoteFile.getName(), remoteFile.getAbsolutePath(), remoteFile.getSize());
                // imgIndex always equals the list's current size here, so this insert appends.
                imageFiles.add(imgIndex, imageFile);
                imageIndexMap.put(remoteIndex, new RemoteImageIndex(remoteIndex, imgIndex));
                imgIndex++;
            }
            remoteIndex++;
        }
    }

    public List<ImageFile> getImageFiles() {
        return imageFiles;
    }

    public int getImageIndex(int remotePosition) {
        // Precondition: remotePosition must be an image row; other positions have no entry in the
        // map, so get returns null.
        return imageIndexMap.get(remotePosition).getImgListIndex();
    }

    /**
     * Scans every map value until one has the wanted image index; if none matches, 0 is returned,
     * which is also a valid position.
     */
    public int getRemoteIndex(int imgIndex) {
        int remoteIndex = 0;
        for (RemoteImageIndex remoteImageIndex : imageIndexMap.values()) {
            if (remoteImageIndex.getImgListIndex() == imgIndex) {
                remoteIndex = remoteImageIndex.getRemoteIndex();
                break;
            }
        }
        return remoteIndex;
    }

    @Override
    public void clearDataAndUpdateUI() {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {
            @Override
            public void run() {
                // Only dataList is emptied; imageFiles, imageIndexMap and checkedCount keep their
                // values until the next set or add.
                dataList.clear();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds a new list on each call, in dataList order.
     */
    public List<RemoteFile> getCheckedFileList() {
        List<RemoteFile> tempList = new ArrayList<RemoteFile>();
        for (RemoteFile remoteFile : dataList) {
            if (remoteFile.isChecked() == true) {
                tempList.add(remoteFile);
            }
        }
        return tempList;
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    /**
     * Counts only files, so with three files and two folders checkedCount ends at 3; flags on
     * folders are left as they were.
     */
    public void checkAll() {
        checkedCount = 0;
        for (RemoteFile remoteFile : dataList) {
            if (!remoteFile.isDirectory()) {
                remoteFile.setChecked(true);
                checkedCount++;
            }
        }
        updateUI();
    }

    /**
     * Unchecks every entry, folders included, and zeroes the count.
     */
    public void resetCheck() {
        for (RemoteFile remoteFile : dataList) {
            remoteFile.setChecked(false);
        }
        checkedCount = 0;
        updateUI();
    }

    /**
     * Toggles one row, e.g. a checked row with checkedCount 4 becomes unchecked with count 3.
     */
    public void changeCheckBox(int position) {
        if (position < 0 || position > getCount() - 1) {
            return;
        }

        RemoteFile remoteFile = dataList.get(position);
        if (remoteFile.isChecked()) {
            remoteFile.setChecked(false);
            checkedCount--;
        }
        else {
            remoteFile.setChecked(true);
            checkedCount++;
        }

        // Redraws only this row's checkbox and the count text, not the whole list.
        updateCheckBoxUI(position, remoteFile.isChecked());
    }

    private void updateCheckBoxUI(final int position, final boolean isCheck) {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {
            @Override
            public void run() {
                // Returns null when the row is scrolled off screen; the flag on RemoteFile is
                // already updated, so getView shows it once the row is bound again.
                CheckBox checkBox = (CheckBox) listView.findViewWithTag(CHECKBOX_PRE + position);
                if (checkBox != null) {
                    checkBox.setChecked(isCheck);
                }
                RemoteXCloudActivity remoteXCloudActivity = (RemoteXCloudActivity) context;
                remoteXCloudActivity.setCheckedNumText(checkedCount);
            }
        });
    }

    /**
     * Caches a row's child views in its tag so a recycled row skips findViewById.
     */
    private final class ItemHolder {
        ImageView remoteFileIcon;
        ImageView remoteFileFolderMark;
        TextView remoteFileName, remoteFileSize;
        CheckBox remoteFileCheckBox;
    }

    /**
     * Pairs a row's position in dataList with its position in imageFiles.
     */
    private class RemoteImageIndex {
        int remoteIndex; //在文件列表中的序号
        int imgListIndex; //在图片文件列表中的序号

        private RemoteImageIndex(int remoteIndex, int imgListIndex) {
            this.remoteIndex = remoteIndex;
            this.imgListIndex = imgListIndex;
        }

        public int getRemoteIndex() {
            return remoteIndex;
        }

        public void setRemoteIndex(int remoteIndex) {
            this.remoteIndex = remoteIndex;
        }

        public int getImgListIndex() {
            return imgListIndex;
        }

        public void setImgListIndex(int imgListIndex) {
            this.imgListIndex = imgListIndex;
        }
    }
}

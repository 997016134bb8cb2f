/*
 * Backs a list of remote files with one row per entry. Each row shows a folder mark for
 * directories, a formatted size for files, and a checkbox whose visibility follows the hosting
 * activity's edit mode. Replacing or appending data is posted to the UI thread through the
 * handler. Each replace or append rebuilds a separate list of the image entries and a map from row
 * position to image-list position, so images can be paged on their own and mapped back to rows.
 * Checked state lives on each RemoteFile, with checkedCount kept beside it and pushed to the
 * activity's counter text. The context must be a DlnaRemoteXCloudActivity, because getView and the
 * UI updates cast it.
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
import com.priviren.xcloud.widget.activity.DlnaRemoteXCloudActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class DlnaRemoteXCloudAdapter extends BaseAdapter implements AdapterInterface {

    private LayoutInflater inflater;
    private Context context;
    private ListView listView;
    private Handler mHandler = new Handler();

    // 用于显示的列表
    private List<RemoteFile> dataList = new ArrayList<RemoteFile>();

    // 图片列表
    private List<ImageFile> imageFiles = new ArrayList<ImageFile>();
    /**
     * Keyed by row position in dataList. Each value pairs that row with its position in
     * imageFiles, and only rows whose name is classified as IMAGE get an entry.
     */
    private HashMap<Integer, RemoteImageIndex> imageIndexMap = new HashMap<Integer, RemoteImageIndex>();

    /**
     * Prefix for checkbox tags. Appending the row position gives a tag such as "CheckBox3", which
     * updateCheckBoxUI looks up in the ListView to change one checkbox without refreshing every
     * row.
     */
    private final String CHECKBOX_PRE = "CheckBox";

    /**
     * Kept by hand rather than recounted from dataList: checkAll sets it, resetCheck zeroes it,
     * and changeCheckBox moves it by one.
     */
    private int checkedCount;

    public DlnaRemoteXCloudAdapter(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemHolder itemHolder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.remote_xcloud_list_item_layout, null);

            itemHolder = new ItemHolder();
            itemHolder.remoteFileIcon = (ImageView) convertView.findViewById(R.id.remoteFileIcon);
            itemHolder.remoteFileFolderMark = (ImageView) convertView.findViewById(R.id.remoteFileFolderMark);
            itemHolder.remoteFileName = (TextView) convertView.findViewById(R.id.remoteFileName);
            itemHolder.remoteFileSize = (TextView) convertView.findViewById(R.id.remoteFileSize);
            itemHolder.remoteFileCheckBox = (CheckBox) convertView.findViewById(R.id.remoteFileCheckBox);

            convertView.setTag(itemHolder);

        } else {

            itemHolder = (ItemHolder) convertView.getTag();
        }

        // An out-of-range position returns the view without binding any data to it.
        if (position < 0 || position > getCount() - 1) {
            return convertView;
        }

        RemoteFile remoteFile = (RemoteFile) getItem(position);

        // Visibilities are reset on every bind because a recycled view still carries the previous
        // row's state; the branches below then show only what this row needs.
        itemHolder.remoteFileFolderMark.setVisibility(View.INVISIBLE);
        itemHolder.remoteFileSize.setVisibility(View.GONE);
        itemHolder.remoteFileCheckBox.setVisibility(View.INVISIBLE);

        // The tag is rewritten on every bind, so a recycled checkbox always carries the position
        // of the row it currently shows.
        itemHolder.remoteFileCheckBox.setTag(CHECKBOX_PRE + position);

        DlnaRemoteXCloudActivity remoteXCloudActivity = (DlnaRemoteXCloudActivity) context;

        if (remoteFile.isDirectory()) {

            // In edit mode a directory's checkbox is INVISIBLE rather than GONE, so it keeps its
            // space and lines up with file rows that show a checkbox.
            if (remoteXCloudActivity.isEditMode()) {
                itemHolder.remoteFileCheckBox.setVisibility(View.INVISIBLE);
            } else {
                itemHolder.remoteFileCheckBox.setVisibility(View.GONE);
            }

            itemHolder.remoteFileFolderMark.setVisibility(View.VISIBLE);

        } else {

            // 格式化文件大小
            itemHolder.remoteFileSize.setText(FileUtil.formateFileSizeUnit(remoteFile.getSize(),
                    2));
            itemHolder.remoteFileSize.setVisibility(View.VISIBLE);

            if (remoteXCloudActivity.isEditMode()) {
                itemHolder.remoteFileCheckBox.setVisibility(View.VISIBLE);
            } else {
                itemHolder.remoteFileCheckBox.setVisibility(View.GONE);
            }
        }

        itemHolder.remoteFileName.setText(remoteFile.getName());

        setRemoteFileIcon(remoteFile, itemHolder.remoteFileIcon);

        // The checked state is set both ways so that a recycled checkbox does not keep the
        // previous row's tick.
        if (remoteFile.isChecked()) {
            itemHolder.remoteFileCheckBox.setChecked(true);
        } else {
            itemHolder.remoteFileCheckBox.setChecked(false);
        }

        return convertView;
    }

    /**
     * Tags the icon with the file's absolute path. An image uses its thumbnail only when
     * AsyncThumbnailLoader already holds a cache file for that path and returns a non-null
     * drawable; every other image case shows the generic image icon.
     */
    private void setRemoteFileIcon(RemoteFile remoteFile, ImageView icon) {

        if (remoteFile == null || icon == null)
            return;

        String url = remoteFile.getAbsolutePath();

        icon.setTag(url);

        if (remoteFile.isDirectory()) {

            icon.setImageResource(R.drawable.public_file_type_icon_folder);

        } else {

            FileType fileType = FileType.getFileType(remoteFile.getName());

            switch (fileType) {

            case IMAGE:

                if (AsyncThumbnailLoader.getInstance(context.getApplicationContext())
                        .hasCacheFile(url)) {

                    Drawable drawable = AsyncThumbnailLoader
                            .getInstance(context.getApplicationContext()).loadDrawable(url, null);

                    if (drawable != null) {
                        icon.setImageDrawable(drawable);
                    } else {
                        icon.setImageResource(R.drawable.public_file_type_icon_image);
                    }

                } else {
                    icon.setImageResource(R.drawable.public_file_type_icon_image);
                }

                break;

            case AUDIO:
                icon.setImageResource(R.drawable.public_file_type_icon_audio);
                break;

            case VIDEO:
                icon.setImageResource(R.drawable.public_file_type_icon_video);
                break;

            case DOCUMENT:
                icon.setImageResource(R.drawable.public_file_type_icon_document);
                break;

            // Install packages share the unknown-type icon with the default case.
            case INSTALLPACKAGE:
                icon.setImageResource(R.drawable.public_file_type_icon_unkown);
                break;

            default:
                icon.setImageResource(R.drawable.public_file_type_icon_unkown);
                break;
            }
        }
    }

    /**
     * Runs on the UI thread: it pushes checkedCount to the activity's counter before redrawing the
     * rows.
     */
    @Override
    public void updateUI() {

        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {

                DlnaRemoteXCloudActivity remoteXCloudActivity = (DlnaRemoteXCloudActivity) context;
                remoteXCloudActivity.setCheckedNumText(checkedCount);

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {

        // Appends on the UI thread, then rebuilds the image index over the whole list so the
        // appended rows get entries. A null list is ignored.
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {

                if (dataListTemp != null) {

                    dataList.addAll((List<RemoteFile>) dataListTemp);
                    updateImageFileList();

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
     * The synchronized keyword covers only the posting; the replacement itself runs later in the
     * runnable. The callback runs after notifyDataSetChanged, and only when the list is non-null.
     */
    @Override
    public synchronized void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,
            final CallBack callback) {

        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {

                if (dataListTemp != null) {

                    // The elements are copied into dataList, so later changes to the caller's list
                    // do not alter the rows.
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
     * Walks dataList in order, counting every row but only images. For example, [a.jpg, dir,
     * b.png] gives imageFiles [a.jpg, b.png] and map entries 0→(0,0) and 2→(2,1).
     */
    private synchronized void updateImageFileList() {

        imageFiles.clear();
        imageIndexMap.clear();
        int imgIndex = 0;
        int remoteIndex = 0;

        for (RemoteFile file : dataList) {

            FileType fileType = FileType.getFileType(file.getName());

            if (fileType == FileType.IMAGE) {

                ImageFile imgFile = new ImageFile(file.getName(), file.getAbsolutePath(),
                        file.getSize());

                imageFiles.add(imgIndex, imgFile);
                imageIndexMap.put(remoteIndex, new RemoteImageIndex(remoteIndex, imgIndex));

                imgIndex++;
            }

            remoteIndex++;
        }
    }

    public List<ImageFile> getImageFiles() {
        return imageFiles;
    }

    /**
     * Expects a row position that holds an image, because only those rows have an entry in
     * imageIndexMap.
     */
    public int getImageIndex(int remotePosition) {

        return imageIndexMap.get(remotePosition).getImgListIndex();
    }

    /**
     * Scans the map values linearly for the matching image position; with the example above, 1
     * gives row 2. When nothing matches, the result stays 0.
     */
    public int getRemoteIndex(int imgIndex) {

        int remoteIndex = 0;

        Collection<RemoteImageIndex> remoteImageIndexs = imageIndexMap.values();

        for (RemoteImageIndex index : remoteImageIndexs) {

            if (index.getImgListIndex() == imgIndex) {
                remoteIndex = index.getRemoteIndex();
                break;
            }
        }

        return remoteIndex;
    }

    /**
     * Posts the clear to the UI thread. Only dataList is emptied here.
     */
    @Override
    public void clearDataAndUpdateUI() {

        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {

                dataList.clear();
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Returns a new list of the checked entries in row order; directories are included if they are
     * marked.
     */
    public List<RemoteFile> getCheckedFileList() {

        List<RemoteFile> remoteFileList = new ArrayList<RemoteFile>();

        for (RemoteFile remoteFile : dataList) {

            if (remoteFile.isChecked()) {
                remoteFileList.add(remoteFile);
            }
        }

        return remoteFileList;
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    /**
     * Recounts from zero and marks only non-directories, so two files and one folder give a
     * checkedCount of 2.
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
     * Unmarks every entry, directories included, then zeroes the count and refreshes.
     */
    public void resetCheck() {

        for (RemoteFile remoteFile : dataList) {
            remoteFile.setChecked(false);
        }

        checkedCount = 0;
        updateUI();
    }

    /**
     * Ignores out-of-range positions. Otherwise it toggles the entry, moves checkedCount by one in
     * the same direction, and updates just that checkbox instead of calling notifyDataSetChanged.
     */
    public void changeCheckBox(int position) {

        if (position < 0 || position > getCount() - 1)
            return;

        RemoteFile remoteFile = dataList.get(position);

        if (remoteFile.isChecked()) {
            remoteFile.setChecked(false);
            checkedCount--;
        } else {
            remoteFile.setChecked(true);
            checkedCount++;
        }

        updateCheckBoxUI(position, remoteFile.isChecked());
    }

    private void updateCheckBoxUI(final int position, final boolean isCheck) {

        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {

                // The lookup uses the tag set in getView, so it finds a checkbox only for a row
                // that currently has a view in the ListView.
                CheckBox checkBox = (CheckBox) listView.findViewWithTag(CHECKBOX_PRE + position);

                checkBox.setChecked(isCheck);

                DlnaRemoteXCloudActivity remoteXCloudActivity = (DlnaRemoteXCloudActivity) context;
                remoteXCloudActivity.setCheckedNumText(checkedCount);
            }
        });
    }

    /**
     * Child views cached in the convertView tag, so findViewById runs only once per inflated row.
     */
    private final class ItemHolder {
        ImageView remoteFileIcon;
        ImageView remoteFileFolderMark;
        TextView remoteFileName;
        TextView remoteFileSize;
        CheckBox remoteFileCheckBox;
    }

    /**
     * Pairs a row position in dataList with the same file's position in imageFiles.
     */
    private class RemoteImageIndex {

        int remoteIndex;

        int imgListIndex;

        private RemoteImageIndex(int remoteIndex, int imgListIndex) {
            super();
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

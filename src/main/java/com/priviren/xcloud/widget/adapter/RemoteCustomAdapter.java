/*
 * Backs a ListView of RemoteFile rows for a RemoteCustomActivity, which it casts from the Context
 * to read edit mode and to show the checked count. setDataAndUpdateUI and addDataAndUpdateUI post
 * onto the UI thread through a Handler. There they replace or append rows, rebuild a parallel list
 * of image-only entries with its index map, and refresh the list. Checked state lives on each
 * RemoteFile, with a running checkedCount kept beside it. changeCheckBox toggles one row and
 * repaints only its CheckBox, found by tag, while checkAll and resetCheck rewrite every row and
 * redraw the whole list.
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
import com.priviren.xcloud.widget.activity.RemoteCustomActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RemoteCustomAdapter extends BaseAdapter implements AdapterInterface {

    /**
     * Rows in display order; cleared and refilled in place on the UI thread rather than replaced.
     */
    private List<RemoteFile> dataList = new ArrayList<RemoteFile>();
    private Context context;
    /**
     * Running count adjusted only by checkAll, resetCheck and changeCheckBox, never recounted from
     * dataList; loading or clearing data leaves it unchanged.
     */
    private int checkedCount;
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * adapter, and every UI update here is posted through it.
     */
    private Handler mHandler = new Handler();
    private LayoutInflater inflater;
    private ListView listView;
    /**
     * Prefix for checkbox tags: "CheckBox" + position lets updateCheckBoxUI find a visible row's
     * checkbox with findViewWithTag.
     */
    private final String CHECKBOX_PRE = "CheckBox";
    /**
     * Image rows of dataList, in the same order, rebuilt by updateImageFileList after each data
     * load.
     */
    private List<ImageFile> imageFiles = new ArrayList<ImageFile>();

    /**
     * Keyed by dataList position of each image row; for dataList [folder, a.jpg, b.txt, c.png] it
     * holds 1→(1,0) and 3→(3,1).
     */
    private HashMap<Integer, RemoteImageIndex> imageIndexMap = new HashMap<Integer, RemoteImageIndex>();

    /**
     * Stored as the row view's tag so a recycled row reuses its child views without another
     * findViewById.
     */
    private final class ItemHolder {
        ImageView remoteFileIcon; // 自定义列表项（列表项内一个子项）
        ImageView remoteFileFolderMark; // 自定义列表项（列表项内一个子项）
        TextView remoteFileName; // 自定义列表项（列表项内一个子项）
        TextView remoteFileSize; // 自定义列表项（列表项内一个子项）
        CheckBox remoteFileCheckBox;
    }

    /**
     * Pairs a row's position in dataList with its position in imageFiles.
     */
    private class RemoteImageIndex {

        int remoteIndex;

        int imgListIndex;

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

    /**
     * listView is kept so single-row checkbox updates can search its attached children by tag.
     */
    public RemoteCustomAdapter(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;

        inflater = LayoutInflater.from(context);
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
        // A null convertView means a fresh row must be inflated; otherwise the holder is taken
        // from the recycled view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.remote_custom_list_item_layout, null);
            itemHolder = new ItemHolder();
            itemHolder.remoteFileIcon = (ImageView) convertView.findViewById(R.id.remoteFileIcon);
            itemHolder.remoteFileFolderMark = (ImageView) convertView
                    .findViewById(R.id.remoteFileFolderMark);
            itemHolder.remoteFileName = (TextView) convertView.findViewById(R.id.remoteFileName);
            itemHolder.remoteFileSize = (TextView) convertView.findViewById(R.id.remoteFileSize);
            itemHolder.remoteFileCheckBox = (CheckBox) convertView
                    .findViewById(R.id.remoteFileCheckBox);

            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }

        // A position outside dataList leaves the recycled view showing its previous content.
        if (position >= 0 && position <= getCount() - 1) {
            RemoteFile remoteFile = (RemoteFile) getItem(position);

            // Visibility is reset on every bind because a recycled view may last have shown a row
            // of the other kind.
            itemHolder.remoteFileFolderMark.setVisibility(View.INVISIBLE);
            itemHolder.remoteFileSize.setVisibility(View.GONE);
            itemHolder.remoteFileCheckBox.setVisibility(View.GONE);
            // Retagging on each bind keeps the tag matched to the row now shown, so changeCheckBox
            // reaches the right box.
            itemHolder.remoteFileCheckBox.setTag(CHECKBOX_PRE + position);

            // Any Context that is not a RemoteCustomActivity throws ClassCastException here.
            RemoteCustomActivity remoteCustomActivity = (RemoteCustomActivity) context;

            if (remoteFile.isDirectory()) {
                // Folders cannot be checked: in edit mode the box is INVISIBLE so folder rows keep
                // the same layout as file rows, and otherwise it is GONE.
                if (remoteCustomActivity.isEditMode()) {
                    itemHolder.remoteFileCheckBox.setVisibility(View.INVISIBLE);
                } else {
                    itemHolder.remoteFileCheckBox.setVisibility(View.GONE);
                }

                itemHolder.remoteFileFolderMark.setVisibility(View.VISIBLE);
            } else {
                itemHolder.remoteFileSize.setText(FileUtil.formateFileSizeUnit(
                        remoteFile.getSize(), 2));
                itemHolder.remoteFileSize.setVisibility(View.VISIBLE);

                if (remoteCustomActivity.isEditMode()) {
                    itemHolder.remoteFileCheckBox.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.remoteFileCheckBox.setVisibility(View.GONE);
                }
            }

            itemHolder.remoteFileName.setText(remoteFile.getName());

            setRemoteFileIcon(remoteFile, itemHolder.remoteFileIcon);

            // State comes from the RemoteFile, so a checkmark survives scrolling and view
            // recycling.
            if (remoteFile.isChecked()) {
                itemHolder.remoteFileCheckBox.setChecked(true);
            } else {
                itemHolder.remoteFileCheckBox.setChecked(false);
            }
        }
        return convertView;
    }

    /**
     * Folder rows get the folder icon, image files a cached thumbnail when one is returned, and
     * every other file an icon chosen by FileType.
     */
    private void setRemoteFileIcon(RemoteFile remoteFile, ImageView imageView) {
        if (remoteFile == null || imageView == null) {
            return;
        }
        String url = remoteFile.getAbsolutePath();
        imageView.setTag(url);
        if (remoteFile.isDirectory()) {
            imageView.setImageResource(R.drawable.public_file_type_icon_folder);
        } else {
            FileType fileType = FileType.getFileType(remoteFile.getName());

            switch (fileType) {
                case IMAGE:
                    // loadDrawable is given no callback, so a thumbnail appears only if it comes
                    // back at once; otherwise the generic image icon is shown.
                    if (AsyncThumbnailLoader.getInstance(context.getApplicationContext()).hasCacheFile(
                            url)) {
                        Drawable cacheDrawable = AsyncThumbnailLoader
                                .getInstance(context.getApplicationContext()).loadDrawable(url, null);
                        if (cacheDrawable != null) {
                            imageView.setImageDrawable(cacheDrawable);
                        } else {
                            imageView.setImageResource(R.drawable.public_file_type_icon_image);
                        }
                    } else {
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
        // Posting lets background threads call this. On the UI thread it pushes checkedCount to
        // the activity's label and redraws all rows.
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {
                RemoteCustomActivity remoteCustomActivity = (RemoteCustomActivity) context;
                remoteCustomActivity.setCheckedNumText(checkedCount);

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void addDataAndUpdateUI(final List<? extends Domain> dataList) {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {
                if (dataList != null) {
                    // Elements are assumed to be RemoteFile; the cast is unchecked, so another
                    // Domain type fails only when a row is later read as RemoteFile.
                    RemoteCustomAdapter.this.dataList.addAll((Collection<? extends RemoteFile>) dataList);
                    // The image list is rebuilt after every change so its indexes match the new
                    // dataList.
                    updateImageFileList();
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataList) {
        setDataAndUpdateUI(dataList, null);
    }

    /**
     * synchronized covers only the posting; the replace itself runs later on the UI thread. A null
     * list changes nothing, and callBack is then not called.
     */
    @Override
    public synchronized void setDataAndUpdateUI(final List<? extends Domain> dataList,
            final CallBack callBack) {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {
                if (dataList != null) {
                    RemoteCustomAdapter.this.dataList.clear();
                    RemoteCustomAdapter.this.dataList.addAll((Collection<? extends RemoteFile>) dataList);
                    updateImageFileList();
                    notifyDataSetChanged();
                    if (callBack != null) {
                        // Runs after notifyDataSetChanged, on the UI thread, once the new rows are
                        // in place.
                        callBack.call();
                    }
                }
            }
        });
    }

    /**
     * 更新图片列表
     */
    private synchronized void updateImageFileList() {
        // One pass with two counters: remoteIndex advances for every row and imgIndex only for
        // images, giving each image its position in both lists.
        imageFiles.clear();
        imageIndexMap.clear();
        int remoteIndex = 0;
        int imgIndex = 0;
        for (RemoteFile remoteFile : dataList) {
            FileType fileType = FileType.getFileType(remoteFile.getName());
            if (fileType == FileType.IMAGE) {
                ImageFile imageFile = new ImageFile(remoteFile.getName(), remoteFile.getAbsolutePath(),
                        remoteFile.getSize());
                // imgIndex always equals the current size here, so this appends.
                imageFiles.add(imgIndex, imageFile);
                imageIndexMap.put(remoteIndex, new RemoteImageIndex(remoteIndex, imgIndex));
                imgIndex++;
            }
            remoteIndex++;
        }
    }

    public List<ImageFile> getImageFiles() {
        // Returns the live list, which is cleared and refilled on each data load.
        return imageFiles;
    }

    public int getImageIndex(int remotePosition) {
        // Throws NullPointerException for a position that is not an image row, since the map
        // lookup returns null.
        return imageIndexMap.get(remotePosition).getImgListIndex();
    }

    public int getRemoteIndex(int imgIndex) {
        // Linear scan of the map values; a miss returns 0, which cannot be told apart from a real
        // match at dataList position 0.
        for (RemoteImageIndex imageIndex : imageIndexMap.values()) {
            if (imageIndex.getImgListIndex() == imgIndex) {
                return imageIndex.getRemoteIndex();
            }
        }
        return 0;
    }

    @Override
    public void clearDataAndUpdateUI() {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {
                // Empties dataList only; imageFiles, imageIndexMap and checkedCount keep their
                // values until the next data load.
                dataList.clear();
                notifyDataSetChanged();
            }
        });
    }

    public List<RemoteFile> getCheckedFileList() {
        // A new list on each call, in dataList order, holding the same RemoteFile objects.
        List<RemoteFile> tempList = new ArrayList<RemoteFile>();
        for (RemoteFile remoteFile : dataList) {
            if (remoteFile.isChecked()) {
                tempList.add(remoteFile);
            }
        }
        return tempList;
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    public void checkAll() {
        // The count restarts at zero and counts only files, so afterwards it equals the number of
        // non-directory rows.
        checkedCount = 0;
        for (RemoteFile remoteFile : dataList) {
            if (!remoteFile.isDirectory()) {
                remoteFile.setChecked(true);
                checkedCount++;
            }
        }
        updateUI();
    }

    public void resetCheck() {
        // Unchecks every row, folders included.
        for (RemoteFile remoteFile : dataList) {
            remoteFile.setChecked(false);
        }

        checkedCount = 0;

        updateUI();
    }

    public void changeCheckBox(int position) {
        // Out-of-range positions are ignored. Only this row's checkbox is repainted rather than
        // the whole list.
        if (position >= 0 && position <= getCount() - 1) {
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
    }

    private void updateCheckBoxUI(final int position, final boolean isCheck) {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {

            @Override
            public void run() {
                // findViewWithTag searches only attached rows, so for a row scrolled off screen
                // the box is null and only the count label updates; getView later restores the box
                // from the RemoteFile.
                CheckBox checkBox = (CheckBox) listView.findViewWithTag(CHECKBOX_PRE + position);
                if (checkBox != null) {
                    checkBox.setChecked(isCheck);
                }
                RemoteCustomActivity remoteCustomActivity = (RemoteCustomActivity) context;
                remoteCustomActivity.setCheckedNumText(checkedCount);
            }
        });
    }
}

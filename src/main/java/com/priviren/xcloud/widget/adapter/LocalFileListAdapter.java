/*
 * Backs a list of local files and folders in which the user ticks files for upload. Each row's
 * LocalFile carries its own upload flag, and checkedCount mirrors how many flags are set.
 * changeCheckBox, checkAll and resetCheck change both together and then call updateUI, which posts
 * to the handler to push the count and menu state to the hosting LocalFileBrowerActivity and
 * rebind the rows. getView reads the flags back into the checkboxes, so the flags, not the
 * widgets, decide what is ticked. The context must be a LocalFileBrowerActivity, since getView and
 * updateUI both cast it.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.util.ImageCacheUtil;
import com.priviren.xcloud.widget.activity.LocalFileBrowerActivity;

import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalFileListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The very list object passed to the constructor, so the in-place replacements below also
     * change the caller's list.
     */
    private List<LocalFile> dataList;
    private LayoutInflater inflater;
    private ListView listView;
    private FileFilter fileFilter;
    /**
     * Number of entries whose upload flag is set, kept in step by the methods that change flags;
     * it is never recomputed from dataList.
     */
    private int checkedCount;
    /**
     * Formats modification times as year/month/day with 24-hour time; static, so one instance is
     * shared by every adapter.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
     * adapter; every list and count update runs there.
     */
    private final Handler mHandler = new Handler();
    private ImageCacheUtil imageCacheUtil = ImageCacheUtil.getInstance();
    private float singleTransparency = 0;

    public LocalFileListAdapter(Context context, List<LocalFile> dataList, ListView listView,
            FileFilter fileFilter) {
        // A null list is rejected at once, because the methods below iterate and mutate it without
        // null checks.
        if (dataList == null) {
            throw new RuntimeException();
        }
        this.context = context;
        this.listView = listView;
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
        this.fileFilter = fileFilter;
    }

    /**
     * Toggles one entry's upload flag and moves checkedCount by one in the same direction, e.g. a
     * false flag with count 2 becomes true with count 3. Out-of-range positions are ignored.
     */
    public void changeCheckBox(int position) {
        if (position < 0 || position > getCount() - 1) {
            return;
        }

        LocalFile localfile = dataList.get(position);

        if (localfile.isUpload()) {
            localfile.setUpload(false);
            checkedCount--;
        } else {
            localfile.setUpload(true);
            checkedCount++;
        }

        updateUI();
    }

    /**
     * Ticks every non-directory entry and recounts from zero, so 3 folders and 5 files give a
     * count of 5. Directories keep whatever flag they already had.
     */
    public void checkAll() {
        checkedCount = 0;
        for (LocalFile file : dataList) {
            if (!file.getFile().isDirectory()) {
                file.setUpload(true);
                checkedCount++;
            }
        }
        updateUI();
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    /**
     * Builds a new list of flagged entries in list order, reading the flags rather than
     * checkedCount.
     */
    public List<LocalFile> getCheckedFileList() {
        List<LocalFile> checkedList = new ArrayList<LocalFile>();

        for (LocalFile file : dataList) {
            if (file.isUpload()) {
                checkedList.add(file);
            }
        }

        return checkedList;
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public synchronized Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row, reusing convertView and its ItemHolder when given; because views are
     * recycled, every widget whose state varies is reset or set on each call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.local_file_brower_list_item, null);
            holder = new ItemHolder();
            holder.layout = (RelativeLayoutExp) convertView.findViewById(R.id.localFileLayout);
            holder.fileLayout = (LinearLayout) convertView.findViewById(R.id.fileLayout);
            holder.localFolderName = (TextView) convertView.findViewById(R.id.localFileName);
            holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
            holder.fileSizeTxv = (TextView) convertView.findViewById(R.id.fileSizeTxv);
            holder.fileTimeTxv = (TextView) convertView.findViewById(R.id.fileTimeTxv);
            holder.fileNumTxv = (TextView) convertView.findViewById(R.id.fileNumTxv);
            holder.localFileFloderMark = (ImageView) convertView
                    .findViewById(R.id.localFileFloderMark);
            holder.fileTypeImg = (ImageView) convertView.findViewById(R.id.fileTypeImg);
            holder.localFileCheckBox = (CheckBox) convertView.findViewById(R.id.localFileCheckBox);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // Hide both the folder part and the file part first, so a recycled row shows only the part
        // the branch below turns back on.
        holder.localFileFloderMark.setVisibility(View.GONE);
        holder.localFolderName.setVisibility(View.GONE);
        holder.fileNumTxv.setVisibility(View.GONE);
        holder.fileLayout.setVisibility(View.GONE);

        LocalFileBrowerActivity activity = (LocalFileBrowerActivity) context;
        // In edit mode the box is INVISIBLE and keeps its space, so folder rows line up with file
        // rows where it is shown; outside edit mode it takes no space.
        if (activity.isEditMode()) {
            holder.localFileCheckBox.setVisibility(View.INVISIBLE);
        } else {
            holder.localFileCheckBox.setVisibility(View.GONE);
        }

        if (position >= 0 && position <= getCount() - 1) {
            LocalFile file = (LocalFile) getItem(position);
            if (file.getFile().isDirectory()) {
                String fileNumStr = "";
                int fileNum = 0;
                // listFiles returns null when the path cannot be listed, which leaves the count at
                // 0; it is called twice, so the folder is scanned twice.
                if (file.getFile().listFiles(fileFilter) != null) {
                    fileNum = file.getFile().listFiles(fileFilter).length;
                }
                // More than one entry picks the plural format, 0 or 1 the singular one, and the
                // number is then filled in: 4 matching entries use folder_file_nums with 4.
                if (fileNum > 1) {
                    fileNumStr = this.context.getString(R.string.folder_file_nums);
                } else {
                    fileNumStr = this.context.getString(R.string.folder_file_num);
                }
                fileNumStr = String.format(fileNumStr, fileNum);
                holder.localFolderName.setText(file.getFile().getName());
                holder.fileNumTxv.setText(fileNumStr);
                holder.fileTypeImg.setImageResource(R.drawable.folder_type);
                holder.localFolderName.setVisibility(View.VISIBLE);
                holder.fileNumTxv.setVisibility(View.VISIBLE);
                holder.localFileFloderMark.setVisibility(View.VISIBLE);
            } else {
                // Only files get a visible checkbox in edit mode; folders keep the hidden one set
                // above.
                if (activity.isEditMode()) {
                    holder.localFileCheckBox.setVisibility(View.VISIBLE);
                } else {
                    holder.localFileCheckBox.setVisibility(View.GONE);
                }
                long lastUpdateTime = file.getFile().lastModified();
                Date date = new Date(lastUpdateTime);
                String fileupDateTime = sDateFormat.format(date);

                holder.fileName.setText(file.getFile().getName());
                holder.fileSizeTxv.setText(FileUtil
                        .formateFileSizeUnit(file.getFile().length()));
                holder.fileTimeTxv.setText(" , " + fileupDateTime);
                String imgPath = file.getFile().getAbsolutePath();
                FileType type = FileType.getFileType(imgPath);
                String filePath = file.getFile().getAbsolutePath();
                // The icon view is tagged with the path on every bind, so a recycled view carries
                // the path of the file it now shows.
                holder.fileTypeImg.setTag(filePath);
                // The type comes from FileType.getFileType on the absolute path; documents are
                // split further by DocumentType into per-format icons, and unmatched types fall
                // back to others_type.
                switch (type) {
                    case DOCUMENT:
                        DocumentType documentType = DocumentType.getDocumentType(imgPath);
                        switch (documentType) {
                            case WORD:
                                holder.fileTypeImg.setImageResource(R.drawable.word_type);
                                break;
                            case EXCEL:
                                holder.fileTypeImg.setImageResource(R.drawable.excel_type);
                                break;
                            case PDF:
                                holder.fileTypeImg.setImageResource(R.drawable.pdf_type);
                                break;
                            case PPT:
                                holder.fileTypeImg.setImageResource(R.drawable.ppt_type);
                                break;
                            case TXT:
                                holder.fileTypeImg.setImageResource(R.drawable.txt_type);
                                break;
                            default:
                                holder.fileTypeImg.setImageResource(R.drawable.others_type);
                                break;
                        }
                        break;
                    case IMAGE:
                        // A thumbnail is shown only when already cached, loaded with a null
                        // callback; a cache miss or a null bitmap shows the generic image icon
                        // instead.
                        if (imageCacheUtil.hasBitmapInCache(filePath)) {
                            Bitmap bmp = imageCacheUtil.loadBitmap(filePath, null);
                            if (bmp != null) {
                                holder.fileTypeImg.setImageBitmap(bmp);
                            } else {
                                holder.fileTypeImg.setImageResource(R.drawable.image_type);
                            }
                        } else {
                            holder.fileTypeImg.setImageResource(R.drawable.image_type);
                        }
                        break;
                    case AUDIO:
                        holder.fileTypeImg.setImageResource(R.drawable.music_type);
                        break;
                    case VIDEO:
                        // Same cache-or-placeholder rule as images, with the video icon as
                        // fallback.
                        if (imageCacheUtil.hasBitmapInCache(filePath)) {
                            Bitmap bmp = imageCacheUtil.loadBitmap(filePath, null);
                            if (bmp != null) {
                                holder.fileTypeImg.setImageBitmap(bmp);
                            } else {
                                holder.fileTypeImg.setImageResource(R.drawable.video_type);
                            }
                        } else {
                            holder.fileTypeImg.setImageResource(R.drawable.video_type);
                        }
                        break;
                    case ZIP:
                        holder.fileTypeImg.setImageResource(R.drawable.router_zip_type);
                        break;
                    case TORRENT:
                        holder.fileTypeImg.setImageResource(R.drawable.router_bt_type);
                        break;
                    case INSTALLPACKAGE:
                        // Same rule again, falling back to others_type.
                        if (imageCacheUtil.hasBitmapInCache(filePath)) {
                            Bitmap bmp = imageCacheUtil.loadBitmap(filePath, null);
                            if (bmp != null) {
                                holder.fileTypeImg.setImageBitmap(bmp);
                            } else {
                                holder.fileTypeImg.setImageResource(R.drawable.others_type);
                            }
                        } else {
                            holder.fileTypeImg.setImageResource(R.drawable.others_type);
                        }
                        break;
                    default:
                        holder.fileTypeImg.setImageResource(R.drawable.others_type);
                        break;
                }
                holder.fileLayout.setVisibility(View.VISIBLE);
            }
            // The checkbox mirrors the entry's upload flag, so ticks survive view recycling and
            // follow changeCheckBox, checkAll and resetCheck.
            if (file.isUpload()) {
                holder.localFileCheckBox.setChecked(true);
            } else {
                holder.localFileCheckBox.setChecked(false);
            }
        }

        return convertView;
    }

    /**
     * Clears every flag, files and folders alike, and sets the count to 0, so updateUI hides the
     * menu.
     */
    public void resetCheck() {
        for (LocalFile file : dataList) {
            file.setUpload(false);
        }
        checkedCount = 0;
        updateUI();
    }

    public synchronized void setDataAndUpdateUI(final List<LocalFile> dataListTemp) {
        setDataAndUpdateUI(dataListTemp, null);
    }

    /**
     * The lock covers only posting the runnable; the clear and addAll run later on the handler's
     * thread. A null list leaves everything untouched and skips the callback, which otherwise runs
     * after notifyDataSetChanged.
     */
    public synchronized void setDataAndUpdateUI(final List<LocalFile> dataListTemp,
            final CallBack callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataListTemp != null) {
                    dataList.clear();
                    dataList.addAll(dataListTemp);
                    notifyDataSetChanged();
                    if (null != callback) {
                        callback.call();
                    }
                }
            }
        });
    }

    /**
     * Appends rather than replaces, also on the handler's thread; a null list does nothing.
     */
    public synchronized void addDataAndUpdateUI(final List<LocalFile> dataListTemp) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataListTemp != null) {
                    dataList.addAll(dataListTemp);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Reads checkedCount when the runnable runs, not when it is posted: a count of 0 hides the
     * activity's menu and any other count shows it. notifyDataSetChanged afterwards rebinds the
     * rows so the checkboxes match the flags.
     */
    private void updateUI() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (checkedCount == 0) {
                    LocalFileBrowerActivity activity = (LocalFileBrowerActivity) context;
                    activity.setCheckedNumText(checkedCount);
                    activity.showMenu(false);
                } else {
                    LocalFileBrowerActivity activity = (LocalFileBrowerActivity) context;
                    activity.setCheckedNumText(checkedCount);
                    activity.showMenu(true);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when the row is first
     * inflated.
     */
    private final class ItemHolder {
        LinearLayout fileLayout;
        RelativeLayoutExp layout;
        TextView localFolderName;
        CheckBox localFileCheckBox;
        TextView fileName;
        TextView fileNumTxv;
        TextView fileTimeTxv;
        TextView fileSizeTxv;
        ImageView localFileFloderMark;
        ImageView fileTypeImg;
    }
}

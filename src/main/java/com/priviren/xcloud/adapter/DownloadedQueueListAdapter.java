/*
 * Turns a shared, mutable list of finished download records into list rows showing a type icon,
 * name, formatted size and last update date. getView reuses inflated rows through an ItemHolder
 * stored in the view tag and fills it from the record at each position. The constructor keeps the
 * caller's list by reference, and addDataAndUpdateUI and setDataAndUpdateUI change it in place.
 * They then post notifyDataSetChanged through a Handler bound to the constructing thread's looper.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.PublicConstant;
import com.priviren.xcloud.domain.DownloadFile;
import com.priviren.xcloud.expandwidget.RelativeLayoutExp;
import com.priviren.xcloud.type.DocumentType;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.FileUtil;

import java.util.List;

public class DownloadedQueueListAdapter extends BaseAdapter{
	
    private float singleTransparency = 0.0F;
    private Context context;
    private ListView listView;
    private LayoutInflater inflater;
	private List<DownloadFile> dataList;
	private final Handler mHandler = new Handler();
	
	public DownloadedQueueListAdapter(Context context, List<DownloadFile> dataList, ListView listView) {
		// A null list is rejected, so the later in-place edits never see null.
		if (null == dataList) { throw new RuntimeException(); }
		this.context = context;
		this.listView = listView;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return null == dataList ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike a guarded lookup, any position outside the list throws from List.get.
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 降低listview中item的耗时，利用holder中定时存储相应的引用
		ItemHolder itemHolder = null;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.downloaded_file_queue_list_item, null);
			itemHolder = new ItemHolder();
			itemHolder.layout = (RelativeLayoutExp) convertView.findViewById(R.id.downloadedItemLayout);
			itemHolder.downloadedFileIcon = (ImageView) convertView.findViewById(R.id.downloadedFileIcon);
			itemHolder.downloadedFileName = (TextView) convertView.findViewById(R.id.downloadedFileName);
			itemHolder.downloadedFileSize = (TextView) convertView.findViewById(R.id.downloadedFileSize);
			itemHolder.downloadedFileDate = (TextView) convertView.findViewById(R.id.downloadedFileDate);
			// Storing the holder in the tag lets recycled rows skip the findViewById calls.
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}
		// 屏幕边界值判断处理
		if (position >= 0 && position <= getCount() - 1) {
			// The range check above means an invalid position returns the row unchanged instead of
			// binding it.
			final DownloadFile downloadFile = (DownloadFile) getItem(position);
    		
    		// The icon is chosen from the file name, with DocumentType consulted only for
    		// DOCUMENT; unmatched types use others_type.
    		FileType fileType = FileType.getFileType(downloadFile.getFileName());
            switch (fileType) {
            case IMAGE:
                itemHolder.downloadedFileIcon.setImageResource(R.drawable.image_type);
                break;
            case AUDIO:
                itemHolder.downloadedFileIcon.setImageResource(R.drawable.music_type);
                break;
            case VIDEO:
                itemHolder.downloadedFileIcon.setImageResource(R.drawable.video_type);
                break;
            case DOCUMENT:
                DocumentType documentType = DocumentType.getDocumentType(downloadFile.getFileName());
                switch (documentType) {
                case EXCEL:
                    itemHolder.downloadedFileIcon.setImageResource(R.drawable.excel_type);
                    break;
                case WORD:
                    itemHolder.downloadedFileIcon.setImageResource(R.drawable.word_type);
                    break;
                case PDF:
                    itemHolder.downloadedFileIcon.setImageResource(R.drawable.pdf_type);
                    break;
                case PPT:
                    itemHolder.downloadedFileIcon.setImageResource(R.drawable.ppt_type);
                    break;
                default:
                    itemHolder.downloadedFileIcon.setImageResource(R.drawable.others_type);
                    break;
                }
                break;
            default:
                itemHolder.downloadedFileIcon.setImageResource(R.drawable.others_type);
                break;
            }
            itemHolder.downloadedFileName.setText(downloadFile.getFileName());
            itemHolder.downloadedFileSize.setText(FileUtil.formateFileSizeUnit(downloadFile.getDownloadFileSize()));
            // Any exception from formatting the date is printed and swallowed, leaving the date
            // text as it was from the row's last bind.
            try {
                itemHolder.downloadedFileDate.setText(PublicConstant.DATE_FORMAT_DEFAULT.format(downloadFile.getLastUpdateTime()));
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		
		return convertView;
	}

	/**
	 * Appends to the shared list; null is ignored and no refresh is posted.
	 */
	public void addDataAndUpdateUI(List<DownloadFile> dataList) {
		if (null != dataList) {
		    this.dataList.addAll(dataList);
			updateUI();
		}
	}
	
	/**
	 * Clears and refills the same list object, then posts a refresh.
	 */
	public void setDataAndUpdateUI(List<DownloadFile> dataList) {
        if (null != dataList) {
            this.dataList.clear();
            this.dataList.addAll(dataList);
            updateUI();
        }
    }
	
	private void updateUI() {
		// Posting defers notifyDataSetChanged to the handler's looper on a later pass.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Holds the child views of one inflated row so binding avoids repeated lookups.
	 */
	public static final class ItemHolder {
		RelativeLayoutExp layout;
        ImageView downloadedFileIcon;
        TextView downloadedFileName;
        TextView downloadedFileSize;
        TextView downloadedFileDate;
	}

}

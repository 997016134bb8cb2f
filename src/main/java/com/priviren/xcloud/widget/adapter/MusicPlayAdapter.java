/*
 * Backs a music list that switches between a play view and a selection view over one list of
 * MediaFile items. getView reads each item's directory, playing, error and checked flags, plus
 * isPlayMode, to pick the icon, the text colour and the play marker, and setMode switches between
 * the two views. select and the two selectAll methods change the items' checked flags and keep a
 * running selectLength count, while getSelectList finds the checked items by scanning. The list is
 * replaced, extended or emptied only inside runnables handed to ThreadUtils.runOnUIThread with
 * mHandler, and each change is followed by notifyDataSetChanged.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.MediaFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayAdapter extends BaseAdapter implements AdapterInterface {
	private List<MediaFile> playList = new ArrayList<MediaFile>();	
	private Context context;
	/**
	 * true shows play markers and audio icons; false shows a checkbox image for each non-directory
	 * item.
	 */
	private boolean isPlayMode = true;
	/**
	 * Holds the last state chosen by a selectAll method; select() leaves it unchanged.
	 */
	private boolean isSelectAll = false;
	private int selectLength = 0;		// 此选择长度包含当前在播放列表中已经选中的文件，文件夹
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the adapter, so
	 * construction needs a thread with a Looper.
	 */
	private Handler mHandler = new Handler();
	
	class ViewHolder {
		View playColorView;
		ImageView imgIcon;
		TextView txtMusicName;
	}
	
	@Override
	public int getCount() {
		return playList.size();
	}

	@Override
	public MediaFile getItem(int position) {
		return playList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			
			LayoutInflater inflater = LayoutInflater.from(this.context);
			convertView = inflater.inflate(R.layout.music_play_item_layout, null);
			
			viewHolder.playColorView = (View) convertView.findViewById(R.id.playColorView);
			viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
			viewHolder.txtMusicName = (TextView) convertView.findViewById(R.id.txtMusciName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		MediaFile mediaFile = getItem(position);
		viewHolder.txtMusicName.setText(mediaFile.getMusicName());
		
		// Directories get the folder icon and the default text colour in either mode, so they
		// never show a checkbox image.
		if (mediaFile.isDirectory()) {
			viewHolder.txtMusicName.setTextColor(context.getResources().getColor(
							R.color.list_item_text_color_public));
			viewHolder.imgIcon.setImageResource(R.drawable.public_file_type_icon_folder);
		} else if (isPlayMode) {
			viewHolder.imgIcon.setImageResource(R.drawable.public_file_type_icon_audio);
			if (mediaFile.isPlay()) {
				viewHolder.playColorView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.playColorView.setVisibility(View.INVISIBLE);
			}
			
			// The default colour is set again when an item has no error, because a recycled row
			// may still be red from an earlier item.
			if (mediaFile.isErr() && !mediaFile.isDirectory()) {
				viewHolder.txtMusicName.setTextColor(Color.RED);
			} else {
				viewHolder.txtMusicName.setTextColor(context.getResources().getColor(R.color.list_item_text_color_public));
			}
		} else {
			viewHolder.txtMusicName.setTextColor(context.getResources().getColor(
					R.color.list_item_text_color_public));
			
			// In selection mode the icon slot doubles as the checkbox, and its image follows the
			// item's checked flag.
			viewHolder.imgIcon.setVisibility(View.VISIBLE);
			if (mediaFile.isChecked()) {
				viewHolder.imgIcon.setImageResource(R.drawable.check_box_checked);
			} else {
				viewHolder.imgIcon.setImageResource(R.drawable.checkbox_btn_bg_public);
			}
		}
		return convertView;
	}

	
	public MusicPlayAdapter(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * isLeft true selects play mode and false selects selection mode; notifyDataSetChanged redraws
	 * the rows in the new mode.
	 */
	public void setMode(boolean isLeft) {
		this.isPlayMode = isLeft;
		this.notifyDataSetChanged();
	}

	/**
	 * Flips one item's checked flag and moves selectLength one step the same way: unchecked to
	 * checked adds 1, and checked to unchecked subtracts 1. A position outside the list throws
	 * from List.get.
	 */
	public void select(int position) {
		MediaFile file = getItem(position);
		file.setChecked(!file.isChecked());
		this.notifyDataSetChanged();
		if (file.isChecked()) {
			selectLength++;
		} else {
			selectLength--;
		}
	}
	
	public int getSelectLength() {
		return selectLength;
	}
	
	/**
	 * Builds a new list of the checked items in list order by scanning every item, without using
	 * selectLength.
	 */
	public List<MediaFile> getSelectList() {
		List<MediaFile> tempList = new ArrayList<MediaFile>();
		int length = getCount();
		for (int i = 0; i < length; i++) {
			MediaFile file = getItem(i);
			if (file.isChecked()) {
				tempList.add(file);
			}
		}
		return tempList;
	}
	
	public boolean isSelectAll() {
		return this.isSelectAll;
	}
	
	public void selectAll() {
		// Toggles between all checked and none checked. With 5 items, the first call checks all of
		// them and sets selectLength to 5, and the next call unchecks all and sets it to 0.
		// Directories are counted like files.
		isSelectAll = !isSelectAll;
		int length = getCount();
		for (int i = 0; i < length; i++) {
			MediaFile file = getItem(i);
			file.setChecked(isSelectAll);
		}
		notifyDataSetChanged();
		
		if (isSelectAll) {
			selectLength = length;
		} else {
			selectLength = 0;
		}
	}
	
	/**
	 * Works like selectAll() but sets the given state instead of toggling it.
	 */
	public void selectAll(boolean isSelectAll) {
		this.isSelectAll = isSelectAll;
		int length = getCount();
		for (int i = 0; i < length; i++) {
			MediaFile file = getItem(i);
			file.setChecked(isSelectAll);
		}
		notifyDataSetChanged();
		
		if (isSelectAll) {
			selectLength = length;
		} else {
			selectLength = 0;
		}
	}

	
	@Override
	public void updateUI() {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	@Override
	public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				if(dataListTemp != null) {
					// The cast is unchecked, so the elements must be MediaFile; any other element
					// type fails only when getItem reads it.
					playList.addAll((List<MediaFile>) dataListTemp);
					notifyDataSetChanged();
				}
			}
		});
	}
	@Override
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp) {
		// Delegates with no callback.
		setDataAndUpdateUI(dataListTemp, null);
	}
	@Override
	public synchronized void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,final CallBack callback) {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				if(dataListTemp != null) {
					playList.clear();
					playList.addAll((List<MediaFile>) dataListTemp);
					notifyDataSetChanged();
					if(callback != null) {
						callback.call();
					}
				}
			}
		});
	}
	@Override
	public void clearDataAndUpdateUI() {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				playList.clear();
				notifyDataSetChanged();
			}
		});
	}
}

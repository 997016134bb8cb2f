/*
 * Feeds a gallery of full-size ImageFile pictures, local or remote, with one item per page.
 * getView draws each item's already-loaded bitmap in an ImageViewTouchBase. When no bitmap is
 * loaded, it blanks the page and shows the shared loadImageBgView. clear() recycles every bitmap
 * and sets the list, the context and the inflater to null; after that, getCount returns 0 and the
 * data methods do nothing because of their null checks.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.ImageFile;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.expand.CircleProgressBar;
import com.priviren.xcloud.widget.expand.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.List;

/**
 * 远端和本地图片Adapter
 */
public class MyGalleryAdapter extends BaseAdapter implements AdapterInterface {
	
	/**
	 * This suffix is added to the progress text's tag so that it differs from the progress bar's
	 * tag, which is built from the same path and position.
	 */
	public static final String PRO_TEXT_TAG = "text";
	
	private List<ImageFile> localFileList = new ArrayList<ImageFile>();		//远端和本地图片文件
	private LayoutInflater layoutInflater;
	private Context context;
	/**
	 * A shared placeholder outside the gallery items; getView makes it visible whenever an item
	 * has no usable bitmap.
	 */
	private ImageView loadImageBgView;
	private final Handler mHandler = new Handler();
	
	/**
	 * Throws IndexOutOfBoundsException for a bad position. The redraw is posted through updateUI.
	 */
	public void remove(int position) {
		localFileList.remove(position);
		this.updateUI();
	}
	
	/**
	 * Recycles the bitmaps before the list is dropped. Setting the list to null makes getCount
	 * return 0, so the adapter then reports no items.
	 */
	public void clear() {
		if(localFileList != null) {
			for(ImageFile file : localFileList) {
				file.recycleRealBitmap();
			}
			localFileList.clear();
			localFileList = null;
		}
		context = null;
		layoutInflater = null;
	}

	public MyGalleryAdapter(Context context, ImageView loadImageBgView) {
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.loadImageBgView = loadImageBgView;
	}

	@Override
	public int getCount() {
		return localFileList == null ? 0 : localFileList.size();
	}

	@Override
	public Object getItem(int position) {
		return localFileList == null ? null : localFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.image_gallery_item_layout, null);
			holder.progressBar = (CircleProgressBar) convertView.findViewById(R.id.myProgressBar);
			holder.imageView = (ImageViewTouchBase)convertView.findViewById(R.id.myImageView);
			holder.progressText = (TextView) convertView.findViewById(R.id.progressText);
			convertView.setTag(holder);
			// Each item fills the whole gallery in both directions.
			Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);
			convertView.setLayoutParams(layoutParams);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Hidden on every bind, so a recycled page does not keep old progress text.
		holder.progressText.setVisibility(View.GONE);
		// A position outside the list returns the view without binding it.
		if(position < 0 || position > this.getCount() - 1) {
			return convertView;
		}
		ImageFile fileTemp = (ImageFile) this.getItem(position);
		if(fileTemp == null) {
			return convertView;
		}
		String absolutePathTemp = null;
		// Remote files are keyed by their remote path and local files by their absolute path.
		if(fileTemp.isRemote()) {
			absolutePathTemp = fileTemp.getFileRemotePath();
		} else {
			absolutePathTemp = fileTemp.getLocalFileAbsolutePath();
		}
		// For example, the path "/p/a.jpg" at position 3 gives the tags "/p/a.jpg3" and
		// "/p/a.jpg3text", and the image view takes the bare path.
		holder.progressBar.setTag(absolutePathTemp + position);
		holder.progressText.setTag(absolutePathTemp + position + PRO_TEXT_TAG);
		holder.imageView.setTag(absolutePathTemp);
		Bitmap temp = fileTemp.getRealBitmap();
		// A recycled Bitmap cannot be drawn, so it is treated like a missing one.
		if(temp != null && !temp.isRecycled()) {
			//显示图片
			holder.progressBar.setVisibility(View.GONE);
			holder.imageView.setImageBitmapResetBase(temp, true);
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setBackgroundDrawable(null);
		} else {
			//显示加载背景
			holder.imageView.setImageBitmapResetBase(null, true);
			holder.imageView.setVisibility(View.INVISIBLE);
			loadImageBgView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	private class ViewHolder {
		CircleProgressBar progressBar;
		ImageViewTouchBase imageView;
		TextView progressText;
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
				// The null check on localFileList makes this do nothing after clear(). The cast is
				// unchecked, so the elements must be ImageFile.
				if(dataListTemp != null && localFileList != null) {
					localFileList.addAll((List<ImageFile>) dataListTemp);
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
	public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp,final CallBack callback) {
		ThreadUtils.runOnUIThread(mHandler, new Runnable() {
			@Override
			public void run() {
				// Replaces the contents, then notifies, then calls the callback. A null list or a
				// cleared adapter skips all three steps, including the callback.
				if(dataListTemp != null && localFileList != null) {
					localFileList.clear();
					localFileList.addAll((List<ImageFile>) dataListTemp);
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
				// After clear() the list is null and there is nothing to empty. Unlike clear(),
				// this method keeps the list usable and does not recycle bitmaps.
				if(localFileList == null) {
					return;
				}
				localFileList.clear();
				notifyDataSetChanged();
			}
		});
	}
}

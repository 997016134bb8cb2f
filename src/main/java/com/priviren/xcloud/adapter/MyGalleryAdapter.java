/*
 * Supplies full-size pages to a Gallery, each showing a LocalFile's already loaded bitmap in a
 * zoomable ImageViewTouchBase. Each page is tagged by file path so its views can be told apart,
 * and when no usable bitmap is present the image view is cleared and hidden. clear() recycles
 * every bitmap, empties the shared list and drops the context and inflater.
 */
package com.priviren.xcloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ProgressBar;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.LocalFile;
import com.priviren.xcloud.expandwidget.ImageViewTouchBase;

import java.util.List;

public class MyGalleryAdapter extends BaseAdapter
{
	private List<LocalFile> localFileList;
	private LayoutInflater layoutInflater;
	private final Handler mHandler = new Handler();
	private Context context;

	/**
	 * 画廊里面使用的ViewHolder视图资源配置器
	 * 主要包含布局中的ImageView组件
	 */
	private class ViewHolder
	{
		ImageViewTouchBase imageView;
		ProgressBar progressBar;
	}
	
	public MyGalleryAdapter(List<LocalFile> localFileList,Context context)
	{
		this.localFileList = localFileList;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() 
	{
		return null == localFileList ? 0 :localFileList.size();
	}

	@Override
	public Object getItem(int pos) 
	{
	    return null == localFileList ? null : localFileList.get(pos);
	}

	@Override
	public long getItemId(int pos) 
	{
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) 
	{
		ViewHolder viewHolder = null;
		if(convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.image_gallery_item_layout,null);
			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.myProgressBar);
			viewHolder.imageView = (ImageViewTouchBase) convertView.findViewById(R.id.myImgView);
			
			convertView.setTag(viewHolder);
			// Gallery.LayoutParams with fill-parent in both directions makes each page fill the
			// gallery.
			convertView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if(position >= 0 && position <= getCount()-1)
		{
			LocalFile localFile = (LocalFile)getItem(position);
			if(localFile != null && localFile.getFile() != null)
			{
				String path = localFile.getFile().getAbsolutePath();   //文件路径地址
				// The progress bar key is the path followed by the position, so a file at position
				// 3 gets its path with "3" appended, while the image view is keyed by the bare
				// path.
				String info = path + position;
				viewHolder.progressBar.setTag(info);
				viewHolder.imageView.setTag(path);
				
				Bitmap bitmap = localFile.getRealBitmap();
				// A missing or recycled bitmap clears and hides the image; the progress bar is not
				// touched on this path, so it keeps whatever visibility it had.
				if(bitmap == null || bitmap.isRecycled())
				{
					// Passing null through the touch view's own setter also resets its base
					// transform, so a recycled page keeps no zoom from its previous image.
					viewHolder.imageView.setImageBitmapResetBase(null, true);
					viewHolder.imageView.setVisibility(View.GONE);
				}
				else
				{
					viewHolder.progressBar.setVisibility(View.GONE);  //隐藏加载图片的进度条
					viewHolder.imageView.setImageBitmapResetBase(bitmap, true);
					viewHolder.imageView.setVisibility(View.VISIBLE);  //显示图片
					viewHolder.imageView.setBackgroundDrawable(null);
				}
			}
		}
		return convertView;
	}
	

	public void clear()
	{
		if(localFileList != null)
		{
			for (LocalFile localFile :localFileList) 
			{
				// Each file's bitmap is recycled before the list is emptied; the list is the
				// caller's object, so it is emptied for the caller too.
				localFile.recycleRealBitmap();
			}
			localFileList.clear();
			localFileList = null;
		}
		
		// Dropping the context and inflater releases the adapter's hold on the hosting screen.
		context = null;
		layoutInflater = null;
	}

}

/*
 * Backs a playlist ListView of MediaFile entries, each either a folder or an audio or video track.
 * Folder rows ask AsyncThumbnailLoader for a cover, keyed by the folder path plus a suffix and
 * cached under cacheDir, and use the same key as the view tag to match late results. Track rows
 * show an audio or video icon chosen by fileType, mark the playing track, and turn the name red on
 * error. playList is held by reference.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.domain.MediaFile;
import com.priviren.xcloud.interfaces.ImageCallback;
import com.priviren.xcloud.type.FileType;
import com.priviren.xcloud.util.AsyncThumbnailLoader;
import com.priviren.xcloud.util.FileUtil;
import com.priviren.xcloud.widget.expand.ImageViewFrame;

import java.util.List;

public class RemoteMediaAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; changes callers make to it show on the next
     * notifyDataSetChanged.
     */
    private List<MediaFile> playList = null;

    private Context context;

    /**
     * Picks the default icon of track rows: AUDIO gives the audio icon, and any other value gives
     * the video icon.
     */
    private FileType fileType;

    private ListView listView;

    /**
     * Cache directory handed to the loader for folder covers.
     */
    private String cacheDir = null;

    private MediaFile curRemoteFile;

    public RemoteMediaAdapter(Context context, FileType fileType, ListView listView) {
        this.context = context;
        this.fileType = fileType;
        this.listView = listView;

        cacheDir = FileUtil.getSDCardPath() + FileConstant.FILE_CACHE_ALBUM_PATH;

        // Starts as an empty entry marked as a directory; getView never reads it.
        curRemoteFile = new MediaFile();
        curRemoteFile.setDirectory(true);
    }

    public List<MediaFile> getPlayList() {
        return playList;
    }

    public void setPlayList(List<MediaFile> playList) {
        // Unlike setDataAndUpdateUI, this does not call notifyDataSetChanged, so the list keeps
        // showing old rows until something else refreshes it.
        this.playList = playList;
    }

    public void setDataAndUpdateUI(List<MediaFile> dataList) {
        this.playList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playList == null ? 0 : playList.size();
    }

    @Override
    public MediaFile getItem(int position) {
        return playList == null ? null : playList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.music_play_layout_list_item, null);
            viewHolder.playColorView = convertView.findViewById(R.id.playColorView);
            viewHolder.imgIcon = (ImageViewFrame) convertView.findViewById(R.id.imgIcon);
            viewHolder.txtMusicName = (TextView) convertView.findViewById(R.id.txtMusciName);
            viewHolder.floderMarkView = convertView.findViewById(R.id.floderMark);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MediaFile mediaFileItem = getItem(position);

        viewHolder.txtMusicName.setText(mediaFileItem.getMusicName());

        // Reset on each bind because the view may be recycled from the playing row.
        viewHolder.playColorView.setVisibility(View.INVISIBLE);

        // The frame stays off until a cover drawable is actually shown.
        viewHolder.imgIcon.setDrawFrame(false);;

        if (mediaFileItem.isDirectory()) {
            viewHolder.txtMusicName.setTextColor(context.getResources().getColor(
                    R.color.list_item_text_color_public));

            viewHolder.imgIcon.setVisibility(View.VISIBLE);

            String path = mediaFileItem.getAbsolutePath();
            // The suffix makes the cover key differ from the plain path that track rows use as
            // their tag.
            path += "\\$COVER$";

            // 设置标记，防止错乱
            viewHolder.imgIcon.setTag(path);

            // The callback may run after the row is recycled. It looks the view up by tag, so a
            // row now showing another item no longer matches and the cover is dropped.
            final String finalPath = path;
            Drawable drawable = AsyncThumbnailLoader.getInstance(context).loadDrawable(path,
                    cacheDir, new ImageCallback() {

                        @Override
                        public void imageLoaded(Drawable imageDrawable) {
                            if (imageDrawable != null) {
                                Object tag = finalPath;
                                ImageViewFrame imageView = (ImageViewFrame) listView
                                        .findViewWithTag(tag);
                                if (imageView != null) {
                                    imageView.setImageDrawable(imageDrawable);
                                    imageView.setDrawFrame(true);
                                }
                            }
                        }
                    });
            // A non-null return means the cover was available at once; otherwise the folder icon
            // stays until the callback fires.
            if (drawable != null) {
                viewHolder.imgIcon.setImageDrawable(drawable);
                viewHolder.imgIcon.setDrawFrame(true);
            } else {
                viewHolder.imgIcon.setImageResource(R.drawable.public_file_type_icon_folder);
            }

            viewHolder.floderMarkView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.floderMarkView.setVisibility(View.INVISIBLE);

            // Overwriting the tag also detaches a recycled view from any pending folder-cover
            // callback, which then finds no match.
            String path = mediaFileItem.getAbsolutePath();
            // 设置标记，防止错乱
            viewHolder.imgIcon.setTag(path);

            // 设置默认图片
            if (FileType.AUDIO.equals(fileType)) {
                viewHolder.imgIcon.setImageResource(R.drawable.public_file_type_icon_audio);
            } else {
                viewHolder.imgIcon.setImageResource(R.drawable.public_file_type_icon_video);
            }

            if (mediaFileItem.isPlay()) {
                viewHolder.playColorView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.playColorView.setVisibility(View.INVISIBLE);
            }

            // Text color is set in both branches because a recycled view may still carry red from
            // an errored row.
            if (mediaFileItem.isErr() && !mediaFileItem.isDirectory()) {
                viewHolder.txtMusicName.setTextColor(Color.RED);
            } else {
                viewHolder.txtMusicName.setTextColor(context.getResources().getColor(
                        R.color.list_item_text_color_public));
            }
        }

        return convertView;
    }

    /**
     * Stored as the row view's tag so recycled rows reuse their child views.
     */
    class ViewHolder {
        View playColorView;
        ImageViewFrame imgIcon;
        TextView txtMusicName;
        View floderMarkView;
    }

    public MediaFile getCurRemoteFile() {
        return curRemoteFile;
    }

    public void setCurRemoteFile(MediaFile curRemoteFile) {
        this.curRemoteFile = curRemoteFile;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

}

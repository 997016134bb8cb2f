/*
 * Feeds an expandable list of public shares: each ShareFileInfo is a group row showing its path
 * and share code, and has a single child row with send and delete buttons. Every read goes through
 * dataList. The AdapterInterface setters replace, append to or clear that list inside Runnables
 * handed to ThreadUtils.runOnUIThread with mHandler, then call notifyDataSetChanged. Deleting a
 * share asks for confirmation, runs the server call on a new thread, and posts the result back
 * through the same handler before dataList is touched. Each group's arrow image is tagged "mk"
 * plus its position, so refreshGroupView can find it inside listView later.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.correspondence.ConnectionUtil;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.ShareFileInfo;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.type.XCloudShareType;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.activity.ShareActivity;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：用来展示公共分享列表
 */
public class XCloudSharePublicShareAdapter extends BaseExpandableListAdapter implements AdapterInterface {

    private Context context;
    private LayoutInflater inflater;

    private List<ShareFileInfo> dataList = new ArrayList<ShareFileInfo>();

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * adapter. Every deferred list change and the delete result go through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Used only by refreshGroupView to search rows by tag; rows are not bound through it.
     */
    private ListView listView;

    /**
     * Must equal the literal "mk" written in getGroupView, otherwise refreshGroupView cannot find
     * the arrow that getGroupView tags.
     */
    private final String MARK_IMG_TAG = "mk";

    public XCloudSharePublicShareAdapter(Context context, ListView listView) {
        if (dataList == null) {
            throw new RuntimeException();
        }
        this.context = context;
        this.listView = listView;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return null != dataList ? dataList.size() : 0;
    }

    /**
     * Every share expands into exactly one child row, the button bar. That row carries no data of
     * its own, which is why getChild returns null.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupCount() > 0 ? dataList.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are plain positions, and these shift when a share is deleted, so they are not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ItemGroupHolder itemHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.xcloud_share_public_share_listview_group_item, null);
            itemHolder = new ItemGroupHolder();
            itemHolder.folderName = (TextView) convertView.findViewById(R.id.folderName);
            itemHolder.code = (TextView) convertView.findViewById(R.id.code);
            itemHolder.mark = (ImageView) convertView.findViewById(R.id.markImg);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemGroupHolder) convertView.getTag();
        }

        // Guards against a position outside dataList. In that case the row keeps whatever text the
        // recycled view already had.
        if (groupPosition >= 0 && groupPosition <= getGroupCount() - 1) {
            ShareFileInfo shareFileInfo = dataList.get(groupPosition);
            itemHolder.folderName.setText(shareFileInfo.getFilePath());
            itemHolder.code.setText(shareFileInfo.getShareCode());
            // Group 3 gets the tag "mk3", which refreshGroupView looks up with findViewWithTag. A
            // recycled view is retagged here for the position it now shows.
            itemHolder.mark.setTag("mk" + groupPosition);
        }

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ItemChildHolder itemHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.xcloud_share_public_share_listview_child_item, null);
            itemHolder = new ItemChildHolder();
            itemHolder.sendToOthersButton = (Button) convertView.findViewById(R.id.sendToOthersButton);
            itemHolder.deleteButton = (Button) convertView.findViewById(R.id.deleteButton);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemChildHolder) convertView.getTag();
        }
        // Listeners are reattached on every bind so that a recycled child row acts on the group it
        // now shows, not the group it was created for.
        itemHolder.sendToOthersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareFileInfo shareFileInfo = dataList.get(groupPosition);
                Intent intent = new Intent(context, ShareActivity.class);
                StringBuilder stringBuilder = new StringBuilder();
                // Fills the formatted string resource with the share's path and code; the result
                // is passed to ShareActivity as the "text" extra.
                String shareText = context.getString(R.string.xcloud_weibo_share_param_text, shareFileInfo.getFilePath(),
                        shareFileInfo.getShareCode());
                stringBuilder.append(shareText);
                intent.putExtra("text", stringBuilder.toString());
                context.startActivity(intent);
            }
        });
        itemHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteShare(dataList.get(groupPosition));
            }
        });

        return convertView;
    }

    /**
     * 描述：删除分享
     */
    private void deleteShare(final ShareFileInfo shareFileInfo) {
        // A null entry opens no dialog. Confirming shows a progress dialog that can be neither
        // cancelled nor touched away, so it stays up until the request finishes.
        if (shareFileInfo != null) {
            XAlertDialog dialog = new XAlertDialog.Builder(context)
                    .setTitle(R.string.xcloud_share_delete_public_share_title)
                    .setMessage(R.string.xcloud_share_delete_public_share_message)
                    .setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final XProgressDialog progressDialog = XProgressDialog.show(context,
                                    R.string.xcloud_share_delete_public_share_progress);
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            // The network call runs on a fresh thread. Its boolean result is
                            // posted back through mHandler, because dismissing the dialog and
                            // changing dataList must happen on the UI thread.
                            new Thread() {
                                public void run() {
                                    final boolean result = ConnectionUtil.shareDeleteSharedDir(XCloudShareType.SHARE_TYPE_PUBLIC,
                                            shareFileInfo.getFilePath(), null);
                                    ThreadUtils.runOnUIThread(mHandler, new Runnable() {
                                        @Override
                                        public void run() {
                                            if (null != progressDialog && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            if (!result) {
                                                XToast.showToast(R.string.xcloud_share_delete_public_share_error, Toast.LENGTH_SHORT);
                                            } else {
                                                // Removal is by object, not position, so the right
                                                // entry is hit even if positions moved while the
                                                // request ran. On failure only a toast is shown and
                                                // the list is left as it was.
                                                dataList.remove(shareFileInfo);
                                                notifyDataSetChanged();
                                            }
                                        }
                                    });
                                };
                            }.start();
                        }
                    })
                    .setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            dialog.show();
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void updateUI() {
        // Redraws without touching dataList; meant for callers that changed the list returned by
        // getDataList.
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
            // The cast is unchecked, so elements must be ShareFileInfo or a later read of dataList
            // fails with ClassCastException. A null list is ignored and nothing is redrawn.
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                if (dataListTemp != null) {
                    dataList.addAll((List<ShareFileInfo>) dataListTemp);
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void setDataAndUpdateUI(List<? extends Domain> dataListTemp) {
        this.setDataAndUpdateUI(dataListTemp, null);
    }

    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callback) {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                // A null list keeps the current entries and skips the callback. The callback runs
                // after the new entries are in place but before the redraw.
                if (dataListTemp != null) {
                    dataList.clear();
                    dataList.addAll((List<ShareFileInfo>) dataListTemp);
                    if (null != callback) {
                        callback.call();
                    }
                    notifyDataSetChanged();
                }
            }
        });
    }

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
     * Returns the live list, not a copy. Changes made to it show only after updateUI or another
     * notify.
     */
    public List<ShareFileInfo> getDataList() {
        return dataList;
    }

    /**
     * The row for groupPosition must be attached to listView when the Runnable runs, since its
     * arrow is found by tag among the list's current child views. isExpand true shows the up
     * arrow; false shows the down arrow.
     */
    public void refreshGroupView(final int groupPosition, final boolean isExpand) {
        ThreadUtils.runOnUIThread(mHandler, new Runnable() {
            @Override
            public void run() {
                ImageView imageView = (ImageView) listView.findViewWithTag(MARK_IMG_TAG + groupPosition);
                if (isExpand) {
                    imageView.setImageResource(R.drawable.get_up_arrows);
                } else {
                    imageView.setImageResource(R.drawable.get_down_arrows);
                }
            }
        });
    }

    /**
     * Child views of a group row, kept in the row's tag so a recycled row skips findViewById.
     */
    private final class ItemGroupHolder {
        ImageView mark;
        TextView folderName;
        TextView code;
    }

    private final class ItemChildHolder {
        Button sendToOthersButton;
        Button deleteButton;
    }

}

/*
 * Binds a list of cameras to list rows and lets the user pick at most one of them while check mode
 * is on. A tap is routed through checkDragonEyeCamera, which toggles the single selection by MAC
 * address and then redraws. Every change to the list is posted through ThreadUtils.runOnUIThread
 * with the adapter's Handler, and each such change ends in notifyDataSetChanged. Deleting a camera
 * shows a confirmation dialog and a blocking progress dialog. It then calls RouterDragonEyeManager
 * on a new thread and posts the toast, the row removal and the dialog dismissal back through the
 * same Handler.
 */
package com.priviren.xcloud.widget.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priviren.xcloud.R;
import com.priviren.xcloud.domain.Domain;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeCamera;
import com.priviren.xcloud.domain.router.dragoneye.RouterDragonEyeDeleteResponse;
import com.priviren.xcloud.interfaces.CallBack;
import com.priviren.xcloud.services.impl.RouterDragonEyeManager;
import com.priviren.xcloud.util.ThreadUtils;
import com.priviren.xcloud.widget.expand.XAlertDialog;
import com.priviren.xcloud.widget.expand.XProgressDialog;
import com.priviren.xcloud.widget.expand.XToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RouterDragonEyeAdapter extends BaseAdapter implements AdapterInterface {

    private Context mContext;

    private List<RouterDragonEyeCamera> routerDragonEyeCameraList = new ArrayList<RouterDragonEyeCamera>();

    private LayoutInflater layoutInflater;

    private ListView listView;

    /**
     * Controls whether getView shows the row checkboxes; turning it off also drops the current
     * selection.
     */
    private boolean isCheckMode;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the adapter, and the
     * constructor throws if that thread has none; all deferred UI work here is posted through this
     * instance.
     */
    private Handler handler = new Handler();

    /**
     * Holds at most one camera. Rows are matched to it by MAC rather than by reference, so the
     * tick can stay on a camera after setDataAndUpdateUI reloads the list, as long as a row with
     * the same MAC is still there.
     */
    private RouterDragonEyeCamera checkedDragonEyeCamera;

    private RouterDragonEyeManager routerDragonEyeManager;

    public RouterDragonEyeAdapter(Context mContext, ListView listView, RouterDragonEyeManager routerDragonEyeManager) {
        this.mContext = mContext;
        this.listView = listView;
        layoutInflater = LayoutInflater.from(mContext);
        this.routerDragonEyeManager = routerDragonEyeManager;
    }

    public boolean isCheckMode() {
        return isCheckMode;
    }

    /**
     * Turning check mode off clears the selection before the redraw, so re-entering check mode
     * starts with nothing ticked; turning it on keeps any earlier selection.
     */
    public void setCheckMode(boolean isCheckMode) {
        this.isCheckMode = isCheckMode;
        if (!isCheckMode) {
            clearCheckDragonEyeCamera();
        }
        updateUI();
    }

    public RouterDragonEyeCamera getCheckedDragonEyeCamera() {
        return checkedDragonEyeCamera;
    }

    private void setCheckedDragonEyeCamera(RouterDragonEyeCamera checkedDragonEyeCamera) {
        this.checkedDragonEyeCamera = checkedDragonEyeCamera;
    }

    public void clearCheckDragonEyeCamera() {
        this.checkedDragonEyeCamera = null;
    }

    /**
     * Single-choice toggle: with nothing selected the tapped camera becomes the selection, tapping
     * the selected camera again clears it, and tapping any other camera moves the selection there.
     */
    public void checkDragonEyeCamera(int position) {
        RouterDragonEyeCamera camera = (RouterDragonEyeCamera) getItem(position);
        if (checkedDragonEyeCamera == null) {
            setCheckedDragonEyeCamera(camera);
        } else {
            // The comparison ignores case, so MACs that differ only in letter case count as the
            // same camera; a camera with a null MAC would throw here.
            if (camera.getMac().equalsIgnoreCase(checkedDragonEyeCamera.getMac())) {
                setCheckedDragonEyeCamera(null);
            } else {
                setCheckedDragonEyeCamera(camera);
            }
        }
        updateUI();
    }

    @Override
    public int getCount() {
        // The list is created at construction and never reassigned, so the count is its size and
        // reads 0 after clearDataAndUpdateUI.
        return routerDragonEyeCameraList == null ? 0 : routerDragonEyeCameraList.size();
    }

    @Override
    public Object getItem(int position) {
        return routerDragonEyeCameraList == null ? 0 : (Serializable) routerDragonEyeCameraList.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row ID, so IDs are not stable across reloads or deletions.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A recycled row reuses the views cached in its tag instead of inflating and looking them
        // up again. Because of that, every state the binding below touches is set on each call, so
        // no earlier row's state shows through.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.dragon_eye_camera_list_item, null);
            viewHolder.dragonEyeName = (TextView) convertView.findViewById(R.id.cameraName);
            viewHolder.chooseCBox = (CheckBox) convertView.findViewById(R.id.chooseCBox);

            viewHolder.recordingMark = (ImageView) convertView.findViewById(R.id.recordingMark);
            // All three markers start hidden on a fresh row; recordingView is not changed anywhere
            // after this.
            viewHolder.recordingMark.setVisibility(View.INVISIBLE);

            viewHolder.recordingView = (ImageView) convertView.findViewById(R.id.recordingView);
            viewHolder.recordingView.setVisibility(View.INVISIBLE);

            viewHolder.unlockMark = (ImageView) convertView.findViewById(R.id.addCamUser);
            viewHolder.unlockMark.setVisibility(View.INVISIBLE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        RouterDragonEyeCamera routerDragonEyeCamera = routerDragonEyeCameraList.get(position);
        if (routerDragonEyeCamera != null) {
            // Outside check mode the checkbox is only hidden and keeps its last checked state.
            // Inside check mode it is ticked only for the row whose MAC matches the selection.
            if (isCheckMode()) {
                viewHolder.chooseCBox.setVisibility(View.VISIBLE);

                if (checkedDragonEyeCamera != null) {
                    if (routerDragonEyeCamera.getMac().equalsIgnoreCase(checkedDragonEyeCamera.getMac())) {
                        viewHolder.chooseCBox.setChecked(true);
                    } else {
                        viewHolder.chooseCBox.setChecked(false);
                    }
                } else {
                    viewHolder.chooseCBox.setChecked(false);
                }
            } else {
                viewHolder.chooseCBox.setVisibility(View.INVISIBLE);
            }
            // The active value chooses the styling: 0 gives gray text, 1 gives normal text, and
            // any other value (2, -1, …) gives normal text and also shows the unlock marker.
            if (routerDragonEyeCamera.getActive() == 0) {
                viewHolder.dragonEyeName.setTextColor(mContext.getResources().getColor(R.color.gray));
                viewHolder.unlockMark.setVisibility(View.INVISIBLE);
            } else if (routerDragonEyeCamera.getActive() == 1) {
                viewHolder.dragonEyeName.setTextColor(mContext.getResources().getColor(R.color.list_item_text_color_public));
                viewHolder.unlockMark.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.dragonEyeName.setTextColor(mContext.getResources().getColor(R.color.list_item_text_color_public));
                viewHolder.unlockMark.setVisibility(View.VISIBLE);
            }
            viewHolder.dragonEyeName.setText(routerDragonEyeCamera.getName());
            viewHolder.recordingMark.setVisibility(routerDragonEyeCamera.isManualRecording() ? View.VISIBLE : View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public void updateUI() {

        // Only posts a redraw of the current list; the data itself is left as it is.
        ThreadUtils.runOnUIThread(handler, new Runnable() {

            @Override
            public void run() {
                RouterDragonEyeAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void addDataAndUpdateUI(final List<? extends Domain> dataListTemp) {

        ThreadUtils.runOnUIThread(handler, new Runnable() {

            @Override
            public void run() {
                // Appends to the existing rows without replacing them. A null list adds nothing
                // but still triggers the redraw, and addAll copies the element references, so
                // later changes to the caller's list do not reach the adapter.
                if (dataListTemp != null) {
                    routerDragonEyeCameraList.addAll((List<RouterDragonEyeCamera>) dataListTemp);
                }
                RouterDragonEyeAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setDataAndUpdateUI(List<? extends Domain> dataListTemp) {

        setDataAndUpdateUI(dataListTemp, null);
    }

    @Override
    public void setDataAndUpdateUI(final List<? extends Domain> dataListTemp, final CallBack callback) {

        ThreadUtils.runOnUIThread(handler, new Runnable() {

            @Override
            public void run() {

                // Unlike addDataAndUpdateUI, this replaces the rows. A null list leaves the
                // current rows in place rather than emptying them.
                if (dataListTemp != null) {
                    routerDragonEyeCameraList.clear();
                    routerDragonEyeCameraList.addAll((List<RouterDragonEyeCamera>) dataListTemp);
                }
                RouterDragonEyeAdapter.this.notifyDataSetChanged();
                // The callback runs after notifyDataSetChanged, inside the same posted task, so it
                // sees the new rows already counted.
                if (callback != null) {
                    callback.call();
                }
            }
        });

    }

    @Override
    public void clearDataAndUpdateUI() {

        ThreadUtils.runOnUIThread(handler, new Runnable() {

            @Override
            public void run() {
                routerDragonEyeCameraList.clear();
                RouterDragonEyeAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds and shows the confirmation dialog through the Handler. "No" only dismisses it, while
     * "Yes" starts deleteDragonEye with the same position.
     */
    private void showDeleteDragonEyeDialog(final int groupPosition) {
        ThreadUtils.runOnUIThread(handler, new Runnable() {

            @Override
            public void run() {
                XAlertDialog.Builder builder = new XAlertDialog.Builder(mContext);
                builder.setMessage(mContext.getString(R.string.router_delete_dragon_eye_dialog_msg));
                builder.setTitle(mContext.getString(R.string.router_delete_dragon_eye_dialog_title));
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteDragonEye(groupPosition);
                    }
                });

                builder.create().show();
            }
        });

    }

    private void deleteDragonEye(final int groupPosition) {

        // The progress dialog cannot be dismissed by the user, so the finally block below is what
        // takes it down once the delete ends, whatever the outcome.
        final XProgressDialog xProgressDialog = XProgressDialog.show(mContext, mContext
                .getString(R.string.router_delete_dragon_eye_progress_msg));
        xProgressDialog.setCancelable(false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The camera is looked up by the position captured when the dialog was opened,
                    // and the manager call runs on this worker thread, not on the Handler's
                    // thread.
                    RouterDragonEyeCamera routerDragonEyeCamera = routerDragonEyeCameraList.get(groupPosition);
                    RouterDragonEyeDeleteResponse routerDragonEyeDeleteResponse = routerDragonEyeManager
                            .deleteCamera(routerDragonEyeCamera);
                    // Two levels of outcome: isSuccess false, or isSuccess true with
                    // isDeleteSuccess false, both end in the failure toast. Only when both are
                    // true is the row removed.
                    if (routerDragonEyeDeleteResponse.isSuccess()) {
                        final boolean isDelete = routerDragonEyeDeleteResponse.isDeleteSuccess();
                        ThreadUtils.runOnUIThread(handler, new Runnable() {

                            @Override
                            public void run() {
                                if (isDelete) {
                                    XToast.showToast(mContext.getString(R.string.router_delete_dragon_eye_success),
                                            Toast.LENGTH_SHORT);
                                    // Removes by index, then updateUI posts the redraw that makes
                                    // the list shrink.
                                    routerDragonEyeCameraList.remove(groupPosition);
                                    RouterDragonEyeAdapter.this.updateUI();
                                } else {
                                    XToast.showToast(mContext.getString(R.string.router_delete_dragon_eye_failed),
                                            Toast.LENGTH_SHORT);
                                }

                            }
                        });
                    } else {

                        ThreadUtils.runOnUIThread(handler, new Runnable() {

                            @Override
                            public void run() {
                                XToast.showToast(mContext.getString(R.string.router_delete_dragon_eye_failed),
                                        Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                    // An exception, including one from a stale position, gives only a stack trace
                    // and no toast; the finally block still closes the progress dialog.
                    e.printStackTrace();
                } finally {
                    ThreadUtils.runOnUIThread(handler, new Runnable() {

                        @Override
                        public void run() {
                            if (xProgressDialog != null && xProgressDialog.isShowing()) {
                                xProgressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Caches the row's child views in the row's tag so getView finds them without a lookup on each
     * bind.
     */
    class ViewHolder {
        TextView dragonEyeName;

        ImageView recordingView;
        ImageView unlockMark;
        ImageView recordingMark;

        CheckBox chooseCBox;

    }

}

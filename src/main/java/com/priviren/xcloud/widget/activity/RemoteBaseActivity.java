/*
 * Base for remote-browsing screens that puts a share button in the top bar when the layout has
 * one. Tapping it asks for confirmation in a dialog; confirming calls shareRemoteFile, which each
 * subclass supplies, and cancelling only dismisses the dialog.
 */
package com.priviren.xcloud.widget.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.priviren.xcloud.R;
import com.priviren.xcloud.widget.expand.XAlertDialog;

public abstract class RemoteBaseActivity extends BaseXCloudActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initRemoteViews();
    }

    private void initRemoteViews()
    {
        // Layouts without a top-right button get no share action.
        if(topRightBtn != null)
        {
            topRightBtn.setImageResource(R.drawable.top_bar_share_btn_bg);
            topRightBtn.setOnClickListener(onClickListener);
        }
    }
    
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch(view.getId())
            {
                case R.id.topRightBtn:
                    showShareDialog();
                    break;
            }
        }
    };
    
    private void showShareDialog()
    {
        XAlertDialog.Builder builder = new XAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.remote_folder_share_title));
        builder.setMessage(getString(R.string.remote_folder_share_msg));
        builder.setPositiveButton(R.string.global_confirm, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                shareRemoteFile();
            }
        });
        builder.setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }
                }
            });
        // The dialog is skipped while the activity is finishing, so no window is attached to a
        // closing activity.
        if (!isFinishing())
        {
            builder.create().show();
        }
    }
    
    /**
     * Hook called on the UI thread when the user confirms the share dialog; subclasses must
     * implement it.
     */
    abstract void shareRemoteFile();
}

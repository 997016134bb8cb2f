package com.priviren.xcloud.correspondence;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.priviren.xcloud.widget.expand.XAlertDialog;

/**
 * 弹出更新提示
 */
class ConnectionUtil$1 implements Runnable {

    private final Handler handler;
    private final Context context;

    ConnectionUtil$1(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    public void run() {
        // The count string is read here for the message and read again for the check below, so
        // each read is a separate call to DES2ECD().
        final String message = "您有"+ ConnectionUtil.DES2ECD()+"台路由器的系统版本过旧，请至管理后台192.168.99.1升级固件版本";

        // Only the exact string "0" suppresses the dialog; any other value, including an empty
        // string, shows it.
        if (!ConnectionUtil.DES2ECD().equals("0")){
            // The dialog is built and shown on the thread of the given handler, not on the thread
            // running this Runnable.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    XAlertDialog.Builder builder = new XAlertDialog.Builder(context);
                    builder.setTitle("更新提示");
                    builder.setMessage(message);
                    builder.setPositiveButton("了解", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    XAlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

        }

    }


}

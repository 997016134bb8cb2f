/*
 * Builds a Toast whose view is a VerticalTextView with white text on black, placed by a gravity
 * chosen from the type argument; the caller must still call show().
 */
package com.priviren.xcloud.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Toast;

import com.priviren.xcloud.expandwidget.VerticalTextView;

/**
 * 描述：自定义浮层，方法
 */
public class ToastUtil {
    
    /** 根据type选择浮层的方向
     * @param context the context
     * @param str 文字
     * @param duration 时长
     * @param type 方向
     * @return Toast对象
     */
    public static Toast makeText(Context context, CharSequence str, int duration, int type,
            int offsetY, int offsetX) {
        Toast toast = new Toast(context);
        // The gravity is swapped against the type: BOTTOM places at RIGHT, LEFT at TOP, TOP at
        // LEFT, RIGHT at BOTTOM; the offsets apply only in these four cases, and any other type
        // centers the toast with zero offsets.
        if (Gravity.BOTTOM == type) {
            toast.setGravity(Gravity.RIGHT, offsetX, offsetY);
        } else if (Gravity.LEFT == type) {
            toast.setGravity(Gravity.TOP, offsetX, offsetY);
        } else if (Gravity.TOP == type) {
            toast.setGravity(Gravity.LEFT, offsetX, offsetY);
        } else if (Gravity.RIGHT == type) {
            toast.setGravity(Gravity.BOTTOM, offsetX, offsetY);
        } else {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        VerticalTextView verticalTextView = new VerticalTextView(context, null);
        verticalTextView.setGravity(Gravity.CENTER);
        verticalTextView.setTextColor(Color.WHITE);
        verticalTextView.setBackgroundColor(Color.BLACK);
        // At most two ems wide and one line per character, so a 4-character string gets 4 lines;
        // str must not be null because its length is read.
        verticalTextView.setMaxEms(2);
        verticalTextView.setLines(str.length());
        verticalTextView.setText(str );
        toast.setView(verticalTextView);
        return toast;
    }
}

/*
 * Shows a full-screen, translucent walkthrough in which each drawable in resIds becomes the root
 * layout's background in turn. The next button steps through the images and ends the walkthrough
 * after the last one. The skip button, and a tap on the root when clickFinish is set, end it at
 * once. Ending calls the completion listener before dismissing. The back key cannot close it, and
 * show must run before any click, since it sets the array and index that onClick reads.
 */
package com.priviren.xcloud.widget.expand;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.priviren.xcloud.R;

public class HelpDialog extends Dialog implements View.OnClickListener {
    private HelpDialogCompleteListener mHelpDialogCompleteListener;

    /**
     * Image resources shown in order; index is the position of the one on screen.
     */
    private int[] resIds;

    private View layoutRoot;
    private View nextBtn;
    private View skinBtn;

    private int index;

    public HelpDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.help_layout);
        // With cancel turned off, the only ways out are the paths through finish.
        setCancelable(false);
        init();
    }

    private void init() {
        layoutRoot = findViewById(R.id.layoutRoot);
        nextBtn = findViewById(R.id.next_btn);
        skinBtn = findViewById(R.id.skin_btn);

        nextBtn.setOnClickListener(this);
        skinBtn.setOnClickListener(this);
    }

    public void show(int[] resIds, boolean showNext, boolean showSkin, boolean clickFinish, HelpDialogCompleteListener mHelpDialogCompleteListener) {
        // For null or empty input the dialog is never shown and the listener is never called.
        if (resIds == null || resIds.length == 0) {
            return;
        }
        this.mHelpDialogCompleteListener = mHelpDialogCompleteListener;
        index = 0;
        this.resIds = resIds;
        layoutRoot.setBackgroundResource(resIds[index]);

        if(clickFinish) {
            layoutRoot.setOnClickListener(this);
        }

        // With a single image, the next button starts with the OK background and its margins
        // cleared, because its first tap already ends the walkthrough.
        if(resIds.length == 1) {
            nextBtn.setBackgroundResource(R.drawable.help_ok_btn_bg);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) nextBtn.getLayoutParams();
            lp.bottomMargin = 0;
            lp.topMargin = 0;
            nextBtn.setLayoutParams(lp);
        }

        if(showNext) {
            nextBtn.setVisibility(View.VISIBLE);
        } else {
            nextBtn.setVisibility(View.GONE);
        }
        if(showSkin) {
            skinBtn.setVisibility(View.VISIBLE);
        } else {
            skinBtn.setVisibility(View.GONE);
        }

        show();
    }

    private void finish() {
        if (mHelpDialogCompleteListener != null) {
            mHelpDialogCompleteListener.onComplete();
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutRoot:
                finish();
                break;
            case R.id.skin_btn:
                finish();
                break;
            case R.id.next_btn:
                // Worked case with three images: taps move index to 1, then 2 (the last, so the OK
                // background is set), then 3, which exceeds 2 and calls finish without touching
                // the background.
                index += 1;
                if (index > resIds.length - 1) {
                    finish();
                    break;
                } else if (index == resIds.length - 1) {
                    nextBtn.setBackgroundResource(R.drawable.help_ok_btn_bg);
                }
                // On the fourth image the next button gets a top margin of 65 and a bottom margin
                // of 0. These layout params stay in place for the images that follow.
                if (index == 3) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) nextBtn.getLayoutParams();
                    lp.bottomMargin = 0;
                    lp.topMargin = 65;
                    nextBtn.setLayoutParams(lp);
                }
                layoutRoot.setBackgroundResource(resIds[index]);
                break;
            default:
                break;
        }
    }

    /**
     * @ClassName: HelpDialogCompleteListener
     * @Description: 帮助对话框完成后回调接口
     */
    public interface HelpDialogCompleteListener {
        /**
         * @Title: onComplete
         * @Description: 帮助对话框完成后回调
         */
        void onComplete();
    }

}

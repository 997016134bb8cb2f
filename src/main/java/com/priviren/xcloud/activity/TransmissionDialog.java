/*
 * Offers three choices for transfers (pause all, resume all, cancel all) and reports the one
 * clicked back to the activity that started it. In onCreate each option view gets this class as
 * its click listener, and onClick maps the view id to a result code and finishes.
 */
package com.priviren.xcloud.activity;

import android.os.Bundle;
import android.view.View;

import com.priviren.xcloud.R;

public class TransmissionDialog extends BaseActivity implements android.view.View.OnClickListener {
    View pauseAllView;
    View resumeAllView;
    View cancelAllView;
    
    
    
    /**
     * The caller reads these codes in onActivityResult; 97, 98 and 99 are distinct from the
     * platform's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_PAUSE_ALL = 97;
    public static final int RESULT_RESUME_ALL = 98;
    public static final int RESULT_CANCEL_ALL = 99;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.transmission_dialog_layout);
        
       
        pauseAllView = findViewById(R.id.pauseAllLayout);
        resumeAllView = findViewById(R.id.resumeAllLayout);
        cancelAllView = findViewById(R.id.cancelAllLayout);
        
        pauseAllView.setOnClickListener(this);
        resumeAllView.setOnClickListener(this);
        cancelAllView.setOnClickListener(this);
        
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
       
    }
    
    @Override
    protected void onResume() {
        super.onResume();
       
    }

    @Override
    protected void onPause() {
        super.onPause();
        
    }

    

    @Override
    public void onClick(View v) {
        // Any other view id sets no result, and the activity stays open.
        switch(v.getId()){
            case R.id.pauseAllLayout: 
                  setResult(RESULT_PAUSE_ALL);
                  finish();
                  break;
            case R.id.resumeAllLayout: 
                setResult(RESULT_RESUME_ALL);
                finish();
                break;
            case R.id.cancelAllLayout: 
                setResult(RESULT_CANCEL_ALL);
                finish();
                break;
        }
    }
}

/*
 * Lets the user replace the head portrait by taking a photo or picking an image, then passes it to
 * ImageCutOutActivity and closes once that returns RESULT_OK. The camera writes to a file whose
 * path is kept in a field and saved in the instance state, so the result can still be found if
 * this activity is recreated while the camera runs. Request codes tell the three results apart.
 */
package com.priviren.xcloud.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.priviren.xcloud.R;
import com.priviren.xcloud.constant.FileConstant;
import com.priviren.xcloud.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChangeHeadPortraitActivity extends BaseXCloudActivity implements View.OnClickListener{

	private final String IMAGE_TYPE = "image/*";
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int IMAGE_REQUEST_CODE = 2;
	private static final int IMAGE_CUT_OUT_REQUEST_CODE = 3;
	
	private Button cameraChooseBtn;
	private Button picChooseBtn;
	private Button cancelBtn;
	
	/**
	 * Camera output path, set just before the camera starts; it stays null until the camera button
	 * is used.
	 */
	private String path = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Content comes before super.onCreate so the base class can find the title-bar views.
		setContentView(R.layout.change_head_portrait_activity);
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null)
		{
			path = savedInstanceState.getString("path");
		}
		
		initView();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", path);
	}
	
	private void initView()
	{
		cameraChooseBtn = (Button) findViewById(R.id.cameraChooseBtn);
		picChooseBtn = (Button) findViewById(R.id.picChooseBtn);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		
		cameraChooseBtn.setOnClickListener(this);
		picChooseBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.cameraChooseBtn)
		{
			path = openSysImageCamera(this);
		}
		else if(v.getId() == R.id.picChooseBtn)
		{
			Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
			getAlbum.setType(IMAGE_TYPE);
			startActivityForResult(getAlbum, IMAGE_REQUEST_CODE);
		}
		else if(v.getId() == R.id.cancelBtn)
		{
			this.finish();
		}
	}

	/**
	 * 开启系统相机
	 */
	public static synchronized String openSysImageCamera(Activity activity){
		
	    // The file name carries the time to the second, so two captures in the same second reuse
	    // one file name.
	    Intent localIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    
	    //图片保存路径
	    String path = FileUtil.getSDCardPath() + FileConstant.FILE_CACHE_PATH;
	    
	    Date date = new Date();
	    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    String time = sDateFormat.format(date);
	    
	    String fileName = "xCloud_" + time + ".jpg";
	    
	    File folder = new File(path);
	    if(!folder.exists()){
	    	folder.mkdirs();
	    }
	    
	    path = path + "/" + fileName;
	    
	    File file = new File(path);
	    Uri outputFileUri = Uri.fromFile(file);
	    localIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
	    // The caller must keep the returned path: the photo is written there, and onActivityResult
	    // reads it back from that file.
	    activity.startActivityForResult(localIntent, CAMERA_REQUEST_CODE);
	    return path;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case CAMERA_REQUEST_CODE:
			{
				// The result code is not checked here; a non-empty file at the saved path counts
				// as a successful capture, so a cancelled capture that leaves no file does
				// nothing.
				if(!TextUtils.isEmpty(path))
				{
					File file = new File(path);
					if(file != null && file.exists() && file.length() > 0)
					{
						Intent intent = new Intent(ChangeHeadPortraitActivity.this, ImageCutOutActivity.class);
						intent.putExtra("path", path);
						startActivityForResult(intent, IMAGE_CUT_OUT_REQUEST_CODE);
					}
				}
				break;
			}
			case IMAGE_REQUEST_CODE:
			{
				// Data is null when the picker is cancelled; the chosen URI is passed on as a
				// string.
				if(data != null)
				{
					Uri originalUri = data.getData();
					Intent intent = new Intent(ChangeHeadPortraitActivity.this, ImageCutOutActivity.class);
					intent.putExtra("dataUri", originalUri.toString());
					startActivityForResult(intent, IMAGE_CUT_OUT_REQUEST_CODE);
				}
				break;
			}
			case IMAGE_CUT_OUT_REQUEST_CODE:
			{
				// Any other result keeps this screen open so another image can be chosen.
				if(resultCode == RESULT_OK)
				{
					ChangeHeadPortraitActivity.this.finish();
				}
				break;
			}
		}
	}
}

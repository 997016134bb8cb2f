/*
 * Shows the local file-transfer screen: it inflates its layout, makes this fragment the single
 * click listener of four buttons, and starts the album, video, music or document browser activity
 * that matches the tapped button's id.
 */
package com.priviren.xcloud.widget.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.priviren.xcloud.R;
import com.priviren.xcloud.widget.activity.AlbumFolderActivity;
import com.priviren.xcloud.widget.activity.LocalFileBrowerActivity;
import com.priviren.xcloud.widget.activity.MusicFolderActivity;
import com.priviren.xcloud.widget.activity.VideoFolderActivity;

public class LocalFileTransferFragment extends Fragment implements View.OnClickListener {

	private LinearLayout localTransferLayout;
	private Button localAlbumBtn;
	private Button localVideoBtn;
	private Button localMusicBtn;
	private Button localDocumentBtn;

	/**
	 * Looks up the views in the newly inflated layout; a null view leaves every field null, so no
	 * button gets a listener.
	 */
	private void initView(View view) {
		if (view != null) {
			localTransferLayout = (LinearLayout) view
					.findViewById(R.id.localTransferLayout);
			localAlbumBtn = (Button) view.findViewById(R.id.localAlbumBtn);
			localVideoBtn = (Button) view.findViewById(R.id.localVideoBtn);
			localMusicBtn = (Button) view.findViewById(R.id.localMusicBtn);
			localDocumentBtn = (Button) view
					.findViewById(R.id.localDocumentBtn);

			// Because this fragment is the listener for each button, every tap goes to onClick,
			// which tells the buttons apart by view id.
			localAlbumBtn.setOnClickListener(this);
			localVideoBtn.setOnClickListener(this);
			localMusicBtn.setOnClickListener(this);
			localDocumentBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.localAlbumBtn:
			startActivity(new Intent(getActivity(), AlbumFolderActivity.class));
			break;
		case R.id.localVideoBtn:
			startActivity(new Intent(getActivity(), VideoFolderActivity.class));
			break;
		case R.id.localMusicBtn:
			startActivity(new Intent(getActivity(), MusicFolderActivity.class));
			break;
		case R.id.localDocumentBtn:
			startActivity(new Intent(getActivity(),
					LocalFileBrowerActivity.class));
			break;
		// Only the four buttons have this listener, so any other id does nothing.
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_transfer_local_layout,
				null);
		// The buttons must be bound and wired before the view is returned, so taps work as soon as
		// the screen appears.
		initView(view);
		return view;
	}
}

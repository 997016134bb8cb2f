/*
 * Single-screen test harness for the DragonEye player. onCreate builds one player for intranet TCP
 * on port 9999 with YUYV encoding, attaches it to the layout's video view and routes five buttons
 * to onClick. The activity lifecycle also drives playback: onResume starts the player, onPause
 * stops it and onDestroy releases every player instance, so the buttons act on top of that cycle.
 */
package com.priviren.xcloud.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.priviren.xcloud.dragoneye.DragonEyePlayer;
import com.priviren.xcloud.dragoneye.DragonEyeVideoView;
import com.priviren.xcloud.dragoneyelib.R;

public class TestActivity extends Activity implements View.OnClickListener
{
  /**
   * Port handed to createInstance when the player is built in onCreate.
   */
  private int port = 9999;
  DragonEyePlayer dragonEyePlayer1;

  DragonEyePlayer dragonEyePlayer;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_test_single);

    dragonEyePlayer = DragonEyePlayer.createInstance(DragonEyePlayer.DragonTypeConnectNet.TYPE_INTRANET, DragonEyePlayer.DragonTypeNet.TYPE_TCP, port,
        DragonEyePlayer.DragonEyeEncodeType.TYPE_YUYV);
    // A 10 * 1000 timeout is registered with an empty handler, so a timeout has no visible effect
    // on this screen.
    dragonEyePlayer.setOnTimeoutListener(10 * 1000, new DragonEyePlayer.OnTimeoutListener()
    {
      @Override
      public void onTimeout(int time)
      {
      }
    });
    // Sound starts off; only the open and close sound buttons change it afterward.
    dragonEyePlayer.setEnableSound(false);
    DragonEyeVideoView videoView = (DragonEyeVideoView)findViewById(R.id.video1);
    // Frames render into video1 scaled with best fit and an FPS overlay.
    videoView.setDisplayMode(DragonEyeVideoView.DisplayMode.MODE_BEST_FIT);
    videoView.setShowFPS(true);
    dragonEyePlayer.setRendererView(videoView);

    Button playBtn = (Button)findViewById(R.id.playBtn);
    Button pauseBtn = (Button)findViewById(R.id.pauseBtn);
    Button releaseBtn = (Button)findViewById(R.id.releaseBtn);
    Button openSoundBtn = (Button)findViewById(R.id.openSoundBtn);
    Button closeSoundBtn = (Button)findViewById(R.id.closeSoundBtn);

    playBtn.setOnClickListener(this);
    pauseBtn.setOnClickListener(this);
    releaseBtn.setOnClickListener(this);
    openSoundBtn.setOnClickListener(this);
    closeSoundBtn.setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    int vid = v.getId();
    if (vid == R.id.playBtn)
    {
      dragonEyePlayer.start();
    }
    else if (vid == R.id.pauseBtn)
    {
      dragonEyePlayer.stop();
    }
    else if (vid == R.id.releaseBtn)
    {
      // releaseAllInstance is static and releases every player instance, not only the one this
      // activity created.
      DragonEyePlayer.releaseAllInstance();
    }
    else if (vid == R.id.openSoundBtn)
    {
      dragonEyePlayer.setEnableSound(true);
    }
    else if (vid == R.id.closeSoundBtn)
    {
      dragonEyePlayer.setEnableSound(false);
    }
  }



  @Override
  protected void onResume()
  {

    // Playback begins on every resume, including the first one right after onCreate, so the play
    // button matters only after a pause.
    dragonEyePlayer.start();
    super.onResume();
  }

  @Override
  protected void onPause()
  {

    dragonEyePlayer.stop();
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    // Releases every player instance before the activity is torn down.
    DragonEyePlayer.releaseAllInstance();
    super.onDestroy();
  }
}

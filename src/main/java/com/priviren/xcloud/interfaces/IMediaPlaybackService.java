/*
 * Lists what callers need from the playback service: fill the queue, move within it, start, pause,
 * stop and step through tracks, seek, and read the length, position and buffering of the current
 * track. The meaning of the play mode number is left to the implementation.
 */
package com.priviren.xcloud.interfaces;

import java.util.ArrayList;

import com.priviren.xcloud.domain.MediaFile;

/**
 * Controls of the music player: a play queue, a position in it and the play state.
 */
public interface IMediaPlaybackService {
	public void enqueue(ArrayList<MediaFile> list, boolean clearPlaying);
	public ArrayList<MediaFile> getQueue();
	public int getQueuePosition();
	public void setQueuePosition(int index);
	public boolean isPlaying();
	public boolean isPrepared();
	public void play();
	public void play(int index);
	public void pause();
	public void stop();
	public void next();
	public void prev();
	/** Length of the current track in milliseconds */
	public long duration();
	/** Play position in milliseconds */
	public long position();
	/** Moves to the position in milliseconds and returns the position reached */
	public long seek(long whereto);
	/** Buffered part of the current track in percent */
	public int percent();
	public int getMediaPlayMode();
	public void setMediaPlayMode(int mode);
}

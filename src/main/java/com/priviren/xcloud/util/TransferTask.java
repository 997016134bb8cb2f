/*
 * Shared run loop of a file transfer task. startTask checks the status, marks the file
 * TRANSMITING, saves it, tells the started listeners and then calls the subclass's transfer.
 * Exceptions are turned into an end status, and the local file is closed afterwards. A subclass
 * reports bytes and speed through startProgress and setProgress and ends the run through
 * setStoppedStatus or setEndStatus. stopTask, called from another thread, only sets volatile flags
 * that the transfer loop reads.
 */
package com.priviren.xcloud.util;

import android.util.Log;

import com.priviren.xcloud.domain.TransferFile;
import com.priviren.xcloud.type.TransmissionStatus;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * What an upload and a download task share: startTask blocks until the file is transferred,
 * fails or is stopped. The queue's task thread sets SUCCESS and tells the complete and error
 * listeners; a task only tells started and progress.
 */
public abstract class TransferTask<F extends TransferFile, L> {
	/** 每块数据的大小 */
	protected static final int BLOCK_SIZE = 64 * 1024;
	/** 速度的计算周期（毫秒） */
	private static final int SPEED_INTERVAL = 1000;

	protected final F transferFile;
	/** The queue's listener list itself, so listeners registered later are told too. */
	private final List<L> listenerList;
	/** 上传 or 下载, for the log */
	private final String kind;
	/** Ends what an IOException ends: FAILED where it means the phone's storage, else PAUSE. */
	private final TransmissionStatus ioErrorStatus;
	/** The local file being read or written; closed when the task ends. */
	protected RandomAccessFile randomAccessFile;
	/**
	 * isStarted and isListening are true only while startTask runs; the finally block always
	 * resets them.
	 */
	private volatile boolean isStarted = false;
	private volatile boolean isListening = false;
	/**
	 * Set by the subclass when the last block has gone through, and reset to false at the start of
	 * every run.
	 */
	protected volatile boolean isSucceed = false;
	protected volatile boolean isStopped = false;
	protected volatile boolean isPause = true;
	/**
	 * speedStartTime and speedStartSize mark where the current speed window began; startProgress
	 * and setProgress move them.
	 */
	private long speedStartTime;
	private long speedStartSize;

	protected TransferTask(F transferFile, List<L> listenerList, String kind, TransmissionStatus ioErrorStatus) {
		this.transferFile = transferFile;
		this.listenerList = listenerList;
		this.kind = kind;
		this.ioErrorStatus = ioErrorStatus;
	}

	/** Stores the task's TRANSMITING status. */
	protected abstract void saveStatus();

	/** Transfers the file; runs with the status TRANSMITING and the started listeners told. */
	protected abstract void transfer() throws Exception;

	protected abstract void notifyStarted(L listener);

	protected abstract void notifyProgress(L listener, long transferredSize);

	/** True while the transfer loop runs and a stop is heard. */
	public boolean isListening() {
		return isListening;
	}

	public boolean isStarted() {
		return isStarted;
	}

	public boolean isSucceed() {
		return isSucceed;
	}

	/**
	 * Transfers the file. A task that is no longer WAITING or PAUSE when it starts (for example
	 * paused by the user in between) does nothing. A refused request or a broken transfer ends
	 * PAUSE, so the queue tries again later.
	 */
	public void startTask() {
		if (transferFile == null) {
			return;
		}
		TransmissionStatus status = transferFile.getTransmissionStatus();
		// Any other status, such as TRANSMITING, FAILED or a status set by the user, makes the
		// call return without touching the file.
		if (status != TransmissionStatus.WAITING && status != TransmissionStatus.PAUSE) {
			return;
		}
		isStarted = true;
		isListening = true;
		isSucceed = false;
		// Cleared so the finally block only closes a file opened during this run.
		randomAccessFile = null;
		try {
			transferFile.setTransmissionStatus(TransmissionStatus.TRANSMITING);
			saveStatus();
			notifyListeners(true, 0);
			transfer();
		} catch (IOException e) {
			e.printStackTrace();
			setEndStatus(ioErrorStatus);
		} catch (Exception e) {
			e.printStackTrace();
			setEndStatus(TransmissionStatus.PAUSE);
		} finally {
			// The local file is closed on success, on stop and on failure alike, and then cleared.
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				randomAccessFile = null;
			}
			isListening = false;
			isStarted = false;
		}
	}

	/**
	 * Stops the transfer after the block being moved.
	 * 
	 * @param isPause
	 *            true: the task ends PAUSE and the stop counts as a failed attempt; false: it ends
	 *            WAITING (it only gives way to another task)
	 */
	public void stopTask(boolean isPause) {
		this.isPause = isPause;
		// isPause is written before the volatile isStopped, so a loop that sees isStopped true
		// also sees the matching isPause.
		this.isStopped = true;
		Log.d("xCloud", "停止" + kind + "任务：" + transferFile);
	}

	/** Stopped: a pause ends PAUSE, a yield to another task ends WAITING; both run again. */
	protected void setStoppedStatus() {
		setEndStatus(isPause ? TransmissionStatus.PAUSE : TransmissionStatus.WAITING);
	}

	/** A status set from outside while the task ran (e.g. paused by the user) is kept. */
	protected void setEndStatus(TransmissionStatus status) {
		// The status only changes while it is still TRANSMITING; the speed text is always cleared.
		if (transferFile.getTransmissionStatus() == TransmissionStatus.TRANSMITING) {
			transferFile.setTransmissionStatus(status);
		}
		transferFile.setSpeed("");
	}

	/** The transfer starts, or starts again, at this size; the speed is measured from here. */
	protected void startProgress(long transferredSize) {
		transferFile.setTransferredFileSize(transferredSize);
		speedStartTime = System.currentTimeMillis();
		speedStartSize = transferredSize;
	}

	/** Records the size moved so far, the speed once a period has passed, and tells the listeners. */
	protected void setProgress(long transferredSize) {
		transferFile.setTransferredFileSize(transferredSize);
		long now = System.currentTimeMillis();
		if (now - speedStartTime >= SPEED_INTERVAL) {
			// Gives bytes per second over the window, in whole numbers; for example 196608 bytes
			// in 1500 ms gives 131072. Listeners are told on every call, but the speed changes at
			// most once a second.
			transferFile.setTransferSpeed((transferredSize - speedStartSize) * 1000 / (now - speedStartTime));
			speedStartTime = now;
			speedStartSize = transferredSize;
		}
		notifyListeners(false, transferredSize);
	}

	private void notifyListeners(boolean isStart, long transferredSize) {
		if (listenerList == null) {
			return;
		}
		// A copy is walked, so a listener may unregister itself from its callback.
		List<L> listeners;
		synchronized (listenerList) {
			// The copy is taken while holding the list's monitor, so adds and removes that lock
			// the same list cannot change it in the middle of the copy.
			listeners = new ArrayList<L>(listenerList);
		}
		for (L listener : listeners) {
			try {
				if (isStart) {
					notifyStarted(listener);
				} else {
					notifyProgress(listener, transferredSize);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

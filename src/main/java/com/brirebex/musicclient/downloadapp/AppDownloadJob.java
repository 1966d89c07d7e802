/*
 * Tracks one recommended app's download: a state value, the downloaded and total byte counts, and
 * the task that fills them in. startDownload queues an AppDownloadTask on the manager's
 * single-thread executor, and the task then calls the notify methods. Each notify method sets the
 * state, calls this job's own listener and then every observer registered with AppDownloadManager.
 * Two jobs are equal when their AppRecommend objects are equal, and the manager relies on this to
 * skip duplicates.
 */
package com.brirebex.musicclient.downloadapp;

import android.content.Context;

import com.brirebex.musicclient.recommend.app.AppRecommend;

import java.io.Serializable;

/**
 * Download job for a recommended app. Keeps the download state and progress
 * and reports changes to its listener and to the AppDownloadManager observers.
 */
public class AppDownloadJob implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int STATE_IDLE = 0;
	public static final int STATE_WAITING = 1;
	public static final int STATE_DOWNLOADING = 3;
	public static final int STATE_DOWNLOADED = 4;
	public static final int STATE_INSTALLED = 5;

	private AppRecommend mApp = null;
	private int mState;
	private int mDownloadSize;
	private int mTotalSize;
	private AppDownloadTask task;
	private AppDownloadListener listener;

	/**
	 * Checks for the apk file at once, so a job for an app that is already downloaded or installed
	 * starts in that state rather than STATE_IDLE.
	 */
	public AppDownloadJob(Context context, AppRecommend app) {
		mApp = app;
		refreshState(context);
	}

	/**
	 * Sets the state to installed or downloaded when the apk file already exists.
	 */
	public void refreshState(Context context) {
		// The installed check reads the package name out of the downloaded apk, so it is only
		// tried when that file exists.
		if (AppDownloadManager.isApkDownloaded(mApp.getName())) {
			if (AppDownloadManager.isAppInstalled(context, mApp.getName())) {
				setState(STATE_INSTALLED);
			}
			else {
				setState(STATE_DOWNLOADED);
			}
		}
	}

	public AppRecommend getAppRecommand() {
		return mApp;
	}

	private void setState(int state) {
		mState = state;
	}
	
	public int getState() {
		return mState;
	}

	public void startDownload() {
		setState(STATE_WAITING);
		task = new AppDownloadTask(this);
		// The executor has one thread, so this job stays STATE_WAITING until every job queued
		// before it has finished.
		AppDownloadManager.getInstance().getThreadPool().execute(task);
		AppDownloadManager.getInstance().notifyObserver(this);
	}

	public void cancelDownload() {
		if (task != null) {
			// Only raises a flag, which the task checks after each read of the stream.
			task.reqCancel();
		}
	}

	public void setTotalSize(int totalSize) {
		mTotalSize = totalSize;
	}
	
	public int getTotalSize() {
		return mTotalSize;
	}

	public void setDownloadSize(int size) {
		mDownloadSize = size;
	}

	public int getDownloadSize() {
		return mDownloadSize;
	}

	public int getProgress() {
		int ret = 0;
		if (mTotalSize != 0) {
			// Multiplies in long so large files don't overflow int: 30,000,000 of 60,000,000 bytes
			// gives 3,000,000,000 / 60,000,000 = 50.
			ret = (int) ((long) mDownloadSize * 100 / mTotalSize);
			if (ret > 100) {
				ret = 100;
			}
		}
		return ret;
	}

	public void notifyDownloadStart() {
		setState(STATE_DOWNLOADING);
		if (listener != null) {
			listener.onDownloadStart(this);
		}
		AppDownloadManager.getInstance().notifyObserver(this);
	}

	public void notifyDownloadComplete() {
		setState(STATE_DOWNLOADED);
		if (listener != null) {
			listener.onDownloadEnd(this);
		}
		AppDownloadManager.getInstance().notifyObserver(this);
	}

	public void notifyDownloadProgress() {
		setState(STATE_DOWNLOADING);
		if (listener != null) {
			listener.onDownloadProgress(this);
		}
		AppDownloadManager.getInstance().notifyObserver(this);
	}

	public void notifyDownloadFailed() {
		setState(STATE_IDLE);
		if (listener != null) {
			listener.onDownloadFailed(this);
		}
		AppDownloadManager.getInstance().notifyObserver(this);
	}

	public void notifyDownloadCancel() {
		setState(STATE_IDLE);
		if (listener != null) {
			listener.onDownloadCancel(this);
		}
		AppDownloadManager.getInstance().notifyObserver(this);
	}

	public void setListener(AppDownloadListener lis) {
		listener = lis;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mApp == null) ? 0 : mApp.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o != null) {
			if (o instanceof AppDownloadJob) {
				AppDownloadJob job = (AppDownloadJob) o;
				if (mApp.equals(job.mApp)) {
					ret = true;
				}
			}
		}
		return ret;
	}

	
	
}

package com.brirebex.musicclient.downloadapp;

/**
 * Callbacks for the progress of a single AppDownloadJob.
 */
public interface AppDownloadListener {
	public void onDownloadStart(AppDownloadJob job);

	public void onDownloadEnd(AppDownloadJob job);

	public void onDownloadProgress(AppDownloadJob job);

	public void onDownloadFailed(AppDownloadJob job);

	public void onDownloadCancel(AppDownloadJob job);
}

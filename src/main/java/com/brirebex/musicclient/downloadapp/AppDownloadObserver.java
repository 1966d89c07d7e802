package com.brirebex.musicclient.downloadapp;

/**
 * Receives state changes of any AppDownloadJob.
 */
public interface AppDownloadObserver {
	void onAppDownloadStateChanged(AppDownloadJob job);
}

/*
 * Streams one job's apk over HTTP into the .tdl file, reporting each chunk to the job, and renames
 * the file to .apk only when the byte count reaches the reported length. It runs on the manager's
 * executor, and a cancel request is a flag that is checked after each read.
 */
package com.brirebex.musicclient.downloadapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the apk of a job into a temporary file and renames it when complete.
 */
public class AppDownloadTask extends Thread {
	private AppDownloadJob mJob;
	private File mTempFile;
	private File mFinalFile;
	private int mCompeleteSize;
	private boolean mCancel;

	public AppDownloadTask(AppDownloadJob job) {
		mJob = job;
		mCompeleteSize = mJob.getDownloadSize();
	}

	public void reqCancel() {
		mCancel = true;
	}

	@Override
	public void run() {
		fileinit();
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			String pathStr = cleanUrl(mJob.getAppRecommand().getDownload());
			URL url = new URL(pathStr);
			conn = (HttpURLConnection) url.openConnection();
			// Five-second limit on connecting only; no read timeout is set here.
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			int fileSize = conn.getContentLength();
			mJob.setTotalSize(fileSize);
			fos = new FileOutputStream(mTempFile);
			is = conn.getInputStream();
			int len;
			byte[] buffer = new byte[2048];
			while ((len = is.read(buffer)) != -1) {
				// On cancel, the chunk just read is discarded, which leaves the size short so the
				// rename below is skipped.
				if (mCancel) {
					break;
				}
				fos.write(buffer, 0, len);
				mCompeleteSize += len;
				mJob.setDownloadSize(mCompeleteSize);
				mJob.notifyDownloadProgress();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Failure resets the job to STATE_IDLE, and the service listener removes its
			// notification.
			mJob.notifyDownloadFailed();
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
				
				if (fos != null) {
					fos.close();
				}
				
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// only a fully downloaded file is moved to the final apk path
		if (mJob.getDownloadSize() == mJob.getTotalSize()) {
			boolean ret = mTempFile.renameTo(mFinalFile);
			if (ret) {
				mJob.notifyDownloadComplete();
			}
			else {
				mJob.notifyDownloadFailed();
			}
		}
	}

	private void fileinit() {
		// Moves the job to STATE_DOWNLOADING before any file work.
		mJob.notifyDownloadStart();
		mTempFile = new File(AppDownloadManager.getAppDownloadingPath(mJob.getAppRecommand().getName()));
		mFinalFile = new File(AppDownloadManager.getAppDownloadedPath(mJob.getAppRecommand().getName()));
		File downloadDir = new File(AppDownloadManager.getAppDownloadDir());
		if (!downloadDir.exists()) {
			downloadDir.mkdirs();
		}
		
		if (mFinalFile.exists()) {
			// Deleting an older apk first means the rename targets a free path.
			mFinalFile.delete();
		}
	}

	/**
	 * Removes line breaks, trims the url and encodes its spaces.
	 */
	public static String cleanUrl(String url) {
		// Example: "a b.apk\n" becomes "a%20b.apk"; only spaces are encoded.
		url = url.replaceAll("\n", "");
		return url.trim().replaceAll(" ", "%20");
	}

}

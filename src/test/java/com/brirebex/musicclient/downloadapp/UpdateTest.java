/*
 * Drives the main page's version check to its end. startMain sets the version that StandInServer
 * offers and opens the main page through TestApp. awaitDialog pumps Host until a MyDialog is
 * showing. watchDownload registers an AppDownloadManager observer that records each job state and,
 * while downloading, whether a notification is posted. The installer intent names no activity of
 * the app, so Host collects it in sOtherIntents.
 */
package com.brirebex.musicclient.downloadapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brirebex.musicclient.host.Host;
import com.brirebex.musicclient.lite.MainActivity;
import com.brirebex.musicclient.lite.R;
import com.brirebex.musicclient.lite.TestApp;
import com.brirebex.musicclient.widget.CheckVersionAsync;
import com.brirebex.musicclient.widget.MyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MusicHandler;
import standin.StandInServer;

/** A newer version at the main page's start offers an update; "update" downloads it with a progress notification and opens the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private MainActivity mMain;
	/**
	 * Copy-on-write lists let the observer append while the waitUntil conditions read them,
	 * whichever thread notifies the observer.
	 */
	private final List<Integer> mStates = new CopyOnWriteArrayList<>();
	private final List<Boolean> mNotified = new CopyOnWriteArrayList<>();

	@Test
	public void newerVersionDownloadsAndOpensInstaller() {
		// versions compare part by part as numbers: 1.10 is newer than the installed 1.9
		Context app = RuntimeEnvironment.getApplication();
		// Sets the installed versionName through Robolectric's package manager shadow.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		startMain("1.10");
		MyDialog dialog = awaitDialog();
		// The offer's message must name the offered version.
		assertTrue(((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString().contains("1.10"));
		watchDownload();
		dialog.findViewById(R.id.tv_sure).performClick();
		// Waits for both events, since the installer intent and the DOWNLOADED state need not
		// arrive in the same pump.
		assertTrue(Host.waitUntil(() -> mStates.contains(AppDownloadJob.STATE_DOWNLOADED) && !Host.sOtherIntents.isEmpty(), 30000));
		Intent installer = Host.sOtherIntents.get(0);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		AppDownloadJob job = AppDownloadManager.getInstance().getJob(mMain.getString(R.string.app_name));
		assertTrue(job.getTotalSize() > 0);
		// The file the installer is given must hold exactly the job's total size in bytes.
		assertEquals(job.getTotalSize(), new File(installer.getData().getPath()).length());
		assertTrue(mNotified.contains(true));
		// A notification was up while downloading, and none is left once the download is done.
		assertEquals(0, notifications().size());
	}

	/** Same version: no offer; cancel skips the offered version, a still newer one is offered again; a failed download opens nothing. */
	@Test
	public void cancelSkipsThatVersionAndFailedDownloadOpensNothing() {
		startMain("1.0");
		// With equal versions, no dialog appears within 3 s, so waitUntil is expected to return
		// false.
		assertFalse(Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 3000));
		MusicHandler.setVersion("1.1");
		new CheckVersionAsync(mMain, false).getData();
		awaitDialog().findViewById(R.id.tv_cancel).performClick();
		// Cancel closes the dialog as well as skipping the version.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Clears the shadow's latest dialog so the next wait cannot see the old one.
		ShadowDialog.reset();
		new CheckVersionAsync(mMain, false).getData();
		// Version 1.1 is still offered, but after cancel it must not be shown again.
		assertFalse(Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 3000));

		MusicHandler.setVersion("1.2");
		new CheckVersionAsync(mMain, false).getData();
		MyDialog dialog = awaitDialog();
		// The server is stopped after the offer is shown, so the download that the click starts
		// cannot succeed.
		StandInServer.stop();
		watchDownload();
		dialog.findViewById(R.id.tv_sure).performClick();
		// The job must have reached DOWNLOADING and then ended back at IDLE.
		assertTrue(Host.waitUntil(() -> mStates.contains(AppDownloadJob.STATE_DOWNLOADING)
				&& mStates.get(mStates.size() - 1) == AppDownloadJob.STATE_IDLE, 30000));
		// Pumps a little longer so a late installer intent or notification would still be caught.
		Host.run(500);
		assertTrue(Host.sOtherIntents.isEmpty());
		assertEquals(0, notifications().size());
		// A failed download leaves the apk not marked as downloaded.
		assertFalse(AppDownloadManager.isApkDownloaded(mMain.getString(R.string.app_name)));
	}

	private void startMain(String serverVersion) {
		StandInServer.start(new File("."));
		MusicHandler.setVersion(serverVersion);
		mMain = TestApp.mainPage();
	}

	private static MyDialog awaitDialog() {
		assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MyDialog && ShadowDialog.getLatestDialog().isShowing(), 20000));
		return (MyDialog) ShadowDialog.getLatestDialog();
	}

	/** Records each state of the download and whether its notification is up while it downloads. */
	private void watchDownload() {
		AppDownloadManager.getInstance().registerObserver(job -> {
			mStates.add(job.getState());
			if (job.getState() == AppDownloadJob.STATE_DOWNLOADING) {
				mNotified.add(!notifications().isEmpty());
			}
		});
	}

	private static List<android.app.Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}
}

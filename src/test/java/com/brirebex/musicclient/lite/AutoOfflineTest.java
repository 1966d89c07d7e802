/*
 * Each test starts StandInServer, opens the main page through TestApp.mainPage, and polls with
 * Host.waitUntil. Songs reach the app by playing catalogue mp3 files into Host's microphone, and
 * results are read back through TestApp.history by type. The tests cover the auto page's list and
 * history, a recording ended while offline and recognised later, and offline recognition with
 * nothing saved.
 */
package com.brirebex.musicclient.lite;

import static com.brirebex.musicclient.database.history.RecognizerHistory.TYPE_AUTO;
import static com.brirebex.musicclient.database.history.RecognizerHistory.TYPE_NORMAL;
import static com.brirebex.musicclient.lite.RecognizeTest.banner;
import static com.brirebex.musicclient.lite.TestApp.history;
import static com.brirebex.musicclient.lite.TestApp.mainPage;
import static com.brirebex.musicclient.lite.TestApp.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.common.InfoUtils;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.history.RecognizerHistory;
import com.brirebex.musicclient.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

/** Auto recognition on the auto page; a recording ended offline is recognised once back online. */
@RunWith(RobolectricTestRunner.class)
public class AutoOfflineTest {

	@Test
	public void autoPageListsEachSongOnceAndSavesAutoHistory() throws Exception {
		StandInServer.start(new File("."));
		MainActivity main = mainPage();
		Host.run(500);
		// Counting the existing rows first lets the assertions hold whatever earlier runs left in
		// the history.
		int saved = history(TYPE_AUTO).size();
		// The song starts before the auto page opens, so that page's first recording hears it.
		Host.microphone(new File("stubs/catalogue/song3.mp3"), 0);
		main.setCurrentIndex(MainActivity.AUTO);
		ListView list = (ListView) main.getFragmentManager().findFragmentById(R.id.fragment_auto).getView()
				.findViewById(R.id.listview);
		// Both must hold: one row listed and one new auto history row saved.
		assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() == 1 && history(TYPE_AUTO).size() == saved + 1, 30000));
		// Index 0 is the newest row, which the song1 check below relies on too.
		RecognizerHistory first = history(TYPE_AUTO).get(0);
		assertEquals(md5("song3.mp3"), first.getSimilarList().get(0).getMusic().getMd5());
		// The same song again: its row's time moves on, nothing is added.
		assertTrue(Host.waitUntil(() -> history(TYPE_AUTO).get(0).getTime() > first.getTime(), 30000));
		assertEquals(saved + 1, history(TYPE_AUTO).size());
		assertEquals(1, list.getAdapter().getCount());

		// A second song: listed and saved.
		Host.microphone(new File("stubs/catalogue/song1.mp3"), 12000);
		assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() == 2, 30000));
		// The list can show the song before the row is saved, so the save gets its own wait.
		assertTrue(Host.waitUntil(() -> history(TYPE_AUTO).size() == saved + 2, 5000));
		assertEquals(md5("song1.mp3"), history(TYPE_AUTO).get(0).getSimilarList().get(0).getMusic().getMd5());
	}

	@Test
	public void recordingEndedOfflineIsRecognisedBackOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the test can restore the same network later.
		NetworkInfo network = cm.getActiveNetworkInfo();
		StandInServer.start(new File("."));
		MainActivity main = mainPage();
		Host.run(500);
		int saved = history(TYPE_NORMAL).size();
		// START as a song comes in after 5 s of silence (uploaded at once, matching nothing);
		// the network goes as the recording ends, ahead of the next upload.
		Host.run(5000);
		TextView record = (TextView) main.findViewById(R.id.tv_record);
		// The song is heard from 3 s in.
		Host.microphone(new File("stubs/catalogue/song3.mp3"), 3000);
		record.performClick();
		Host.run(2500);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		// This second click ends the recording while the device is offline.
		record.performClick();
		// The recording must be saved to the offline file, and the error banner shown.
		assertTrue(Host.waitUntil(() -> InfoUtils.getHistoryOfflineFile(main).exists() && banner(main, R.string.main_error_result), 5000));

		shadowOf(cm).setActiveNetworkInfo(network);
		// Away to the history page and back to the main page.
		main.findViewById(R.id.iv_tohistory).performClick();
		// Waits until the pages have slid left by one and a half screen widths. For example, a 480
		// px width gives -720; integer division truncates, so 481 gives -721.
		assertTrue(Host.waitUntil(() -> main.findViewById(R.id.linear).getTranslationX() == -MRadarUtil.getWidth(main) * 3 / 2, 10000));
		main.findViewById(R.id.iv_history_back).performClick();
		// Returning to the main page while online should recognise the saved recording as one new
		// normal row.
		assertTrue(Host.waitUntil(() -> history(TYPE_NORMAL).size() == saved + 1, 20000));
		assertEquals(md5("song3.mp3"), history(TYPE_NORMAL).get(0).getSimilarList().get(0).getMusic().getMd5());
		// The offline file is removed once its recording has been recognised.
		assertTrue(Host.waitUntil(() -> !InfoUtils.getHistoryOfflineFile(main).exists(), 5000));
	}

	@Test
	public void offlineRecognitionWithNoRecordingSavedDoesNothing() {
		StandInServer.start(new File("."));
		mainPage();
		// As on a device, an exception that no thread catches ends the app; here it is kept.
		AtomicReference<Throwable> crash = new AtomicReference<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Any exception that no thread catches is stored instead of ending the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
		try {
			// Starts offline recognition when no recording was saved.
			AppMRadar.getInstance().getDRManager().startOfflineRecognize();
			Host.run(2000);
		} finally {
			// Restored in finally so that later tests keep the usual handler even if the calls
			// above throw.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// No thread may have thrown during the 2 s of pumping.
		assertNull(crash.get());
	}
}

/*
 * Presses the main page's record button while Host.microphone sets what the microphone hears, with
 * the StandInServer running or stopped. In one test, a single match opens ActivitySingle and a
 * two-match result opens ActivityMultiple, and each is saved as a normal history holding that many
 * matches. In the other test, a stopped server, silence and a cancel each end with the main page
 * on top.
 */
package com.brirebex.musicclient.lite;

import static com.brirebex.musicclient.database.history.RecognizerHistory.TYPE_NORMAL;
import static com.brirebex.musicclient.lite.TestApp.history;
import static com.brirebex.musicclient.lite.TestApp.mainPage;
import static com.brirebex.musicclient.lite.TestApp.md5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.brirebex.musicclient.database.history.SimilarMusic;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.StandInServer;

/** START on the main page with the microphone hearing a song, silence, or no server. */
@RunWith(RobolectricTestRunner.class)
public class RecognizeTest {

	@Test
	public void songOpensSingleAndPairOpensMultiple() throws Exception {
		StandInServer.start(new File("."));
		MainActivity main = mainPage();
		// Half a second lets the main page settle before the history count is taken as the
		// baseline.
		Host.run(500);
		// Counts are compared with this baseline, so only the histories this test adds are
		// counted.
		int saved = history(TYPE_NORMAL).size();
		Host.microphone(new File("stubs/catalogue/song3.mp3"), 0);
		// The song plays for three seconds before START is pressed.
		Host.run(3000);
		main.findViewById(R.id.tv_record).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivitySingle, 20000));
		assertEquals(md5("song3.mp3"), ((Music) Host.top().getIntent().getSerializableExtra("toMusic")).getMd5());
		// The newest history is first in the list, and it must hold exactly one match, song3.
		assertTrue(Host.waitUntil(() -> history(TYPE_NORMAL).size() == saved + 1 && history(TYPE_NORMAL).get(0).getSimilarList().size() == 1, 5000));
		assertEquals(md5("song3.mp3"), history(TYPE_NORMAL).get(0).getSimilarList().get(0).getMusic().getMd5());

		// The source is switched before the song screen closes, so the next START hears song1.
		Host.microphone(new File("stubs/catalogue/song1.mp3"), 0);
		Host.top().finish();
		assertTrue(Host.waitUntil(() -> Host.top() == main, 5000));
		Host.run(3000);
		main.findViewById(R.id.tv_record).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivityMultiple, 20000));
		// One similarity figure per result.
		assertEquals(View.VISIBLE, Host.top().findViewById(R.id.degree_2).getVisibility());
		// With two results, a third figure is not shown.
		assertTrue(Host.top().findViewById(R.id.degree_3).getVisibility() != View.VISIBLE);
		assertTrue(Host.waitUntil(() -> history(TYPE_NORMAL).size() == saved + 2 && history(TYPE_NORMAL).get(0).getSimilarList().size() == 2, 5000));
		List<SimilarMusic> pair = history(TYPE_NORMAL).get(0).getSimilarList();
		assertEquals(md5("song1.mp3"), pair.get(0).getMusic().getMd5());
		// Hearing song1 gives song1 and then song2, in that order.
		assertEquals(md5("song2.mp3"), pair.get(1).getMusic().getMd5());
	}

	@Test
	public void stoppedServerSilenceAndCancelEndWithoutResult() throws Exception {
		StandInServer.stop();
		MainActivity main = mainPage();
		Host.run(500);
		TextView record = (TextView) main.findViewById(R.id.tv_record);
		int saved = history(TYPE_NORMAL).size();
		// The first START after the app starts, with no server: the HTTP-error banner.
		record.performClick();
		assertTrue(Host.waitUntil(() -> banner(main, R.string.main_error_http_error), 20000));

		// Silence, then STOP: no result.
		StandInServer.start(new File("."));
		record.performClick();
		// While listening, the button reads SEARCH.
		assertTrue(Host.waitUntil(() -> "SEARCH".equals(record.getText().toString()), 5000));
		Host.run(1500);
		// After 1.5 s of silence, a second tap stops listening and brings up the no-result banner.
		record.performClick();
		assertTrue(Host.waitUntil(() -> banner(main, R.string.main_error_result), 20000));

		// A song, but cancel before it is matched: back to START, nothing opened or saved.
		Host.microphone(new File("stubs/catalogue/song3.mp3"), 0);
		record.performClick();
		assertTrue(Host.waitUntil(() -> "SEARCH".equals(record.getText().toString()), 5000));
		Host.run(1000);
		main.findViewById(R.id.iv_cancel).performClick();
		assertTrue(Host.waitUntil(() -> "START".equals(record.getText().toString()), 5000));
		// Eight seconds pass after the cancel. In that time no screen may open and no history may
		// be saved.
		Host.run(8000);
		assertEquals(main, Host.top());
		assertEquals(saved, history(TYPE_NORMAL).size());
	}

	/** The error banner is up with this text. */
	static boolean banner(MainActivity main, int text) {
		// Both the visibility and the text must match. A banner still up from an earlier error,
		// with different text, does not count.
		TextView error = (TextView) main.findViewById(R.id.tv_error);
		return error.getVisibility() == View.VISIBLE && error.getText().toString().equals(main.getString(text));
	}
}

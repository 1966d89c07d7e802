/*
 * Opens the main page's search before each test, types keywords followed by Enter, and waits until
 * the progress view is gone and the result list holds exactly the md5s of the catalogue songs that
 * match. The expected matches are worked out separately by reading the catalogue JSON, so the
 * app's search order and filtering are compared with catalogue order. The history test taps the
 * search bar to bring back the keyword list and reads the SearchHistory rows from the same
 * ListView that shows the results of a history tap.
 */
package com.brirebex.musicclient.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belleto.sdk.utils.BelletoMusicTrack;
import com.brirebex.musicclient.database.history.SearchHistory;
import com.brirebex.musicclient.host.Host;
import com.brirebex.musicclient.lite.ActivitySingle;
import com.brirebex.musicclient.lite.MainActivity;
import com.brirebex.musicclient.lite.R;
import com.brirebex.musicclient.lite.TestApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.MusicHandler;
import standin.StandInServer;

/** The main page's search popup lists the catalogue songs matching a keyword; a result opens the song screen. */
@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {

	/**
	 * Main page of the current test, set again in openSearch before every test.
	 */
	private MainActivity mMain;

	@Before
	public void openSearch() {
		StandInServer.start(new File("."));
		MusicHandler.setVersion("1.0");
		mMain = TestApp.mainPage();
		mMain.findViewById(R.id.tv_search_edit).performClick();
		// The listview_search list becoming visible shows that the search popup is open before any
		// keyword is typed.
		assertTrue(Host.waitUntil(() -> list(R.id.listview_search).getVisibility() == View.VISIBLE, 20000));
	}

	@Test
	public void keywordListsMatchingSongsAndTapOpensSong() {
		ListView results = search("lantern");
		// At least two results are needed, because position 1 is the one tapped.
		assertTrue(results.getCount() > 1);
		results.performItemClick(null, 1, 1);
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivitySingle, 20000));
		// The track at position 1 supplies the title the song screen is expected to show.
		String title = ((BelletoMusicTrack) results.getItemAtPosition(1)).getName();
		assertEquals(title, ((TextView) Host.top().findViewById(R.id.title)).getText().toString());
	}

	/** One history row per keyword, newest first; a row searches again; blank and unmatched keywords only toast. */
	@Test
	public void historyKeepsOneRowPerKeywordNewestFirst() {
		search("lantern");
		search("copper");
		// Searching "lantern" again must move it to the front instead of adding a second row.
		search("lantern");
		mMain.findViewById(R.id.searchbar).performClick();
		ListView history = list(R.id.listview_search);
		assertEquals(Arrays.asList("lantern", "copper"), contents(history));

		// Tapping the second row, "copper", searches it again, which also makes it the newest row.
		history.performItemClick(null, 1, 1);
		awaitResults("copper");
		mMain.findViewById(R.id.searchbar).performClick();
		assertEquals(Arrays.asList("copper", "lantern"), contents(history));

		typeAndEnter("   ");
		// The blank keyword's toast is expected once pending main thread work has run, so no wait
		// is used here.
		Host.pump();
		assertEquals(mMain.getString(R.string.text_search_invalid_keyword), ShadowToast.getTextOfLatestToast());
		typeAndEnter("no such song");
		assertTrue(Host.waitUntil(() -> mMain.getString(R.string.noinfo).equals(ShadowToast.getTextOfLatestToast()), 20000));
		// An unmatched keyword must leave the result list empty as well as show the no-info toast.
		assertEquals(0, list(R.id.listview_result).getCount());
	}

	private ListView search(String keyword) {
		typeAndEnter(keyword);
		return awaitResults(keyword);
	}

	/** Waits until the search is over and the results are the catalogue songs matching the keyword. */
	private ListView awaitResults(String keyword) {
		ListView results = list(R.id.listview_result);
		View progress = mMain.findViewById(R.id.progress);
		// Lists are compared with equals, so the results must also be in catalogue order and hold
		// no extra or missing songs.
		assertTrue(Host.waitUntil(() -> progress.getVisibility() == View.GONE && tracks(results).equals(catalogueMatching(keyword)), 20000));
		return results;
	}

	private void typeAndEnter(String keyword) {
		EditText edit = (EditText) mMain.findViewById(R.id.edittext);
		edit.setText(keyword);
		// Both the down and up Enter events are sent, as one key press produces them.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private static List<String> tracks(ListView list) {
		List<String> md5s = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			md5s.add(((BelletoMusicTrack) list.getItemAtPosition(i)).getMd5());
		}
		return md5s;
	}

	private static List<String> contents(ListView list) {
		List<String> keywords = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			keywords.add(((SearchHistory) list.getItemAtPosition(i)).getContent());
		}
		return keywords;
	}

	private ListView list(int id) {
		return (ListView) mMain.findViewById(id);
	}

	/** md5s of the catalogue songs whose title, artist or album contains the keyword, in catalogue order. */
	private static List<String> catalogueMatching(String keyword) {
		try {
			JSONArray songs = new JSONArray(new String(Files.readAllBytes(new File("stubs/catalogue/catalogue.json").toPath()), "UTF-8"));
			List<String> md5s = new ArrayList<>();
			for (int i = 0; i < songs.length(); i++) {
				JSONObject s = songs.getJSONObject(i);
				// Only the song's text is lowercased, so a keyword with capitals matches nothing
				// here; every test keyword is written in lower case.
				String all = (s.getString("title") + "\n" + s.getString("artist") + "\n" + s.getString("album")).toLowerCase(Locale.ROOT);
				// The fields are joined with newlines, so a keyword cannot match across two
				// fields; "lantern copper" would not match a title ending in "lantern" followed by
				// an artist starting with "copper".
				if (all.contains(keyword)) {
					md5s.add(s.getString("md5"));
				}
			}
			return md5s;
		} catch (Exception e) {
			// A missing or unparsable catalogue fails the test instead of yielding an empty match
			// list.
			throw new AssertionError(e);
		}
	}
}

/*
 * Opens ActivityMultiple from the main page with hand-built SimilarMusic lists. It checks how many
 * matches the carousel shows, which slot shows a similarity figure, and how the background takes
 * the colour of the selected album. The expected colours come from MRadarUtil.getMainColor on the
 * catalogue's own image files, so they can be compared exactly. The second case uses a match with
 * no known song and checks the fade to the theme colour instead.
 */
package com.brirebex.musicclient.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belleto.sdk.utils.BelletoMusicTrack;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.history.SimilarMusic;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.host.Host;
import com.brirebex.musicclient.theme.ThemeManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import standin.MusicHandler;
import standin.StandInServer;

/** The results screen: matches in a carousel with their similarity and album colour. */
@RunWith(RobolectricTestRunner.class)
public class MultipleTest {

	/**
	 * This is the activity the results screen is launched from and must return to.
	 */
	private MainActivity mMain;

	@Before
	public void startMain() {
		StandInServer.start(new File("."));
		MusicHandler.setVersion("1.0");
		mMain = TestApp.mainPage();
	}

	@Test
	public void carouselShowsFiveMatchesColoursTheSelectedAndOpensIt() throws Exception {
		List<BelletoMusicTrack> songs = HistoryTest.songs();
		ArrayList<SimilarMusic> matches = new ArrayList<>();
		// Six matches are built from songs 0, 1, 2, 0, 1, 2, with ratings from 0.9 down to 0.4.
		// The grid holds five of them.
		for (int i = 0; i < 6; i++) {
			matches.add(HistoryTest.match(songs.get(i % 3), 0.9 - i / 10.0));
		}
		ActivityMultiple multi = open(matches);
		ViewGroup grid = (ViewGroup) multi.findViewById(R.id.grid_view);
		assertEquals(5, grid.getChildCount());
		assertEquals(View.VISIBLE, multi.findViewById(R.id.degree_5).getVisibility());
		// While the first album is selected, its figure is shown under degree_1.
		assertEquals("" + matches.get(0).getSimilarityDegree(), degree(multi, R.id.degree_1));
		View background = multi.findViewById(R.id.background_theme);
		int first = albumColour(0), second = albumColour(1);
		assertTrue(Host.waitUntil(() -> colour(background) == first, 20000));

		// a swipe to the left centres and selects the second album
		View carousel = multi.findViewById(R.id.similar_list);
		long t = SystemClock.uptimeMillis();
		// x falls from 250 to 90 at y = 100, with events 100 ms apart: the first is DOWN, the last
		// is UP and the three between are MOVE.
		int[] xs = { 250, 230, 170, 110, 90 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, action, xs[i], 100, 0));
			Thread.sleep(20);
		}
		assertTrue(Host.waitUntil(() -> colour(background) == second, 20000));
		// After the swipe, the figure shows under degree_2 and degree_1 is blank, so only the
		// selected slot shows its figure.
		assertEquals("" + matches.get(1).getSimilarityDegree(), degree(multi, R.id.degree_2));
		assertEquals("", degree(multi, R.id.degree_1));
		Host.screenshot(multi, "j11-multiple");

		// Grid child 1 is the second match, song 1, which opens in ActivitySingle.
		grid.getChildAt(1).findViewById(R.id.music_image).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivitySingle, 20000));
		assertEquals(songs.get(1).getMd5(), ((Music) Host.top().getIntent().getSerializableExtra("toMusic")).getMd5());
		Host.top().findViewById(R.id.back).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() == multi, 20000));
		multi.findViewById(R.id.back).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() == mMain, 20000));
	}

	@Test
	public void albumWithoutImageFadesToTheThemeColour() throws Exception {
		// This md5 matches no catalogue song, so the album has no image.
		BelletoMusicTrack unknown = new BelletoMusicTrack();
		unknown.setMd5("no such song");
		ArrayList<SimilarMusic> matches = new ArrayList<>();
		matches.add(HistoryTest.match(unknown, 0.6));
		matches.add(HistoryTest.match(HistoryTest.songs().get(0), 0.5));
		ActivityMultiple multi = open(matches);
		// getTheme gives a colour resource id, which is resolved here to its ARGB value.
		int theme = multi.getResources().getColor(ThemeManager.getInstance(multi).getTheme());
		// the fade ends with the overlay cleared and its colour moved to the layer beneath
		View overlay = multi.findViewById(R.id.background);
		// theme & 0x00FFFFFF is the theme colour with its alpha set to zero.
		assertTrue(Host.waitUntil(() -> colour(overlay) == (theme & 0x00FFFFFF), 20000));
		assertEquals(theme, colour(multi.findViewById(R.id.background_theme)));
	}

	private ActivityMultiple open(ArrayList<SimilarMusic> matches) {
		ActivityMultiple.toActivity(mMain, matches);
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivityMultiple, 20000));
		return (ActivityMultiple) Host.top();
	}

	private static int colour(View view) {
		// A background that is not a plain ColorDrawable reads as 1, so the waits keep polling
		// until a colour is set.
		return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 1;
	}

	private static String degree(ActivityMultiple multi, int id) {
		return ((TextView) multi.findViewById(id)).getText().toString();
	}

	private static int albumColour(int song) throws Exception {
		// The image name of entry song in the catalogue array is decoded from stubs/catalogue.
		String image = new JSONArray(HistoryTest.catalogue()).getJSONObject(song).getString("image");
		try (FileInputStream in = new FileInputStream("stubs/catalogue/" + image)) {
			return MRadarUtil.getMainColor(BitmapFactory.decodeStream(in));
		}
	}
}

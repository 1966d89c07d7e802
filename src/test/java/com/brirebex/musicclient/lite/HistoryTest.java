/*
 * Checks the main activity's history page against rows written straight through BelletoDBHelper,
 * and the touches and back presses that move the sheet between the five pages. The helpers save
 * and match build RecognizerHistory and SimilarMusic objects from catalogue tracks, as the
 * recognition service does. A page is reached by a click or a swipe, and settle then waits for the
 * sliding sheet to rest on it. The helpers settle, catalogue, songs, match and save are
 * package-visible and also used by the other tests here.
 */
package com.brirebex.musicclient.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belleto.sdk.utils.BelletoMusicTrack;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.history.BelletoDBHelper;
import com.brirebex.musicclient.database.history.RecognizerHistory;
import com.brirebex.musicclient.database.history.SimilarMusic;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The history page and BelletoDBHelper's rules under it, and moving between the main activity's five pages. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/** Statics outlive a test method: the next helper opens this test's own database. */
	@Before
	public void freshDatabase() {
		db().close();
	}

	@Test
	public void historyListsTabsOpensDeletesAndClears() throws Exception {
		List<BelletoMusicTrack> songs = songs();
		// This makes three histories: a normal one at time 1000 with song 2, a normal one at 2000
		// with songs 0 and 1, and an auto one at 3000 with song 0.
		save(RecognizerHistory.TYPE_NORMAL, 1000, match(songs.get(2), 0.9));
		save(RecognizerHistory.TYPE_NORMAL, 2000, match(songs.get(0), 0.8), match(songs.get(1), 0.7));
		save(RecognizerHistory.TYPE_AUTO, 3000, match(songs.get(0), 0.9));
		// four matches of three songs: Music rows are shared by md5
		assertEquals(3, db().getDao_music().countOf());
		MainActivity main = TestApp.mainPage();
		main.findViewById(R.id.iv_tohistory).performClick();
		settle(main, MainActivity.HISTORY);
		View page = main.getFragmentManager().findFragmentById(R.id.fragment_history).getView();
		ListView normal = list(page, 0);
		// The newest history comes first. The row for time 2000 is titled by its first match and
		// shows 2 for its two matches, and the time-1000 row follows it.
		assertEquals(songs.get(0).getName(), text(normal.getChildAt(0), R.id.tv_title));
		assertEquals("2", text(normal.getChildAt(0), R.id.tv_num));
		assertEquals(songs.get(2).getName(), text(normal.getChildAt(1), R.id.tv_title));
		Host.screenshot(main, "j12-history");

		// A row with two matches opens ActivityMultiple. The one-match row opens ActivitySingle,
		// with that song as the "toMusic" extra.
		normal.getChildAt(0).findViewById(R.id.item_layout).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivityMultiple, 20000));
		Host.top().findViewById(R.id.back).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() == main, 20000));
		normal.getChildAt(1).findViewById(R.id.item_layout).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivitySingle, 20000));
		assertEquals(songs.get(2).getMd5(), ((Music) Host.top().getIntent().getSerializableExtra("toMusic")).getMd5());
		Host.top().findViewById(R.id.back).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() == main, 20000));

		// Deleting the time-1000 history leaves one normal row. The four saved matches drop to
		// three, so the deleted history's single match goes with it.
		normal.getChildAt(1).findViewById(R.id.iv_del).performClick();
		assertTrue(Host.waitUntil(() -> normal.getChildCount() == 1, 20000));
		assertEquals(1, TestApp.history(RecognizerHistory.TYPE_NORMAL).size());
		assertEquals(3, db().getDao_Similar().countOf());

		// rightTv switches the ViewPager to tab 1, the auto list, which holds only the time-3000
		// history.
		page.findViewById(R.id.rightTv).performClick();
		ListView auto = list(page, 1);
		assertTrue(Host.waitUntil(() -> auto.getChildCount() == 1, 20000));
		// Clear asks for confirmation in a dialog, and tv_sure confirms it. Only the auto tab is
		// emptied, and the normal history remains.
		page.findViewById(R.id.btn_clear).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		assertTrue(Host.waitUntil(() -> auto.getChildCount() == 0, 20000));
		assertEquals(0, TestApp.history(RecognizerHistory.TYPE_AUTO).size());
		assertEquals(1, TestApp.history(RecognizerHistory.TYPE_NORMAL).size());
	}

	/** A double tap on an entry's delete removes it once; the second tap finds it gone. */
	@Test
	public void doubleTapOnDeleteRemovesTheEntryOnce() throws Exception {
		save(RecognizerHistory.TYPE_NORMAL, 1000, match(songs().get(0), 0.9));
		save(RecognizerHistory.TYPE_NORMAL, 2000, match(songs().get(1), 0.9));
		MainActivity main = TestApp.mainPage();
		main.findViewById(R.id.iv_tohistory).performClick();
		settle(main, MainActivity.HISTORY);
		ListView normal = list(page(main, R.id.fragment_history), 0);
		// The button is looked up once, so both taps hit the same row, even after that row has
		// been removed.
		View del = normal.getChildAt(0).findViewById(R.id.iv_del);
		del.performClick();
		del.performClick();
		assertTrue(Host.waitUntil(() -> normal.getChildCount() == 1, 20000));
		assertEquals(1, TestApp.history(RecognizerHistory.TYPE_NORMAL).size());
	}

	@Test
	public void pagesMoveBySwipesButtonsAndBack() throws Exception {
		MainActivity main = TestApp.mainPage();
		View toHistory = main.findViewById(R.id.iv_tohistory);
		// saved after the start: the history page reads it when it is shown
		save(RecognizerHistory.TYPE_NORMAL, 1000, match(songs().get(0), 0.9));
		// A leftward drag of 150 px reaches HISTORY, where the history button fades to alpha 0.
		// Back returns to the main page and restores alpha 1.
		swipe(main, -150, 0);
		settle(main, MainActivity.HISTORY);
		assertEquals(1, list(page(main, R.id.fragment_history), 0).getAdapter().getCount());
		assertEquals(0f, toHistory.getAlpha(), 0f);
		main.onBackPressed();
		settle(main, MainActivity.MAIN_NORMAL);
		assertEquals(1f, toHistory.getAlpha(), 0f);

		main.findViewById(R.id.iv_tosetting).performClick();
		settle(main, MainActivity.SETTING);
		// The settings page lists six entries.
		assertEquals(6, ((ListView) page(main, R.id.fragment_setting).findViewById(R.id.listview)).getAdapter().getCount());
		swipe(main, -150, 0);
		settle(main, MainActivity.MAIN_NORMAL);
		// a plain tap after a swipe leaves the page where it is
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 450, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, 450, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(MainActivity.MAIN_NORMAL, main.getCurrentIndex());

		// A downward drag reaches AUTO, which toasts its tip. From the main page, an upward drag
		// reaches SHARE, whose linear_en block is visible.
		swipe(main, 0, 150);
		settle(main, MainActivity.AUTO);
		assertEquals(main.getString(R.string.main_auto_tips), ShadowToast.getTextOfLatestToast());
		swipe(main, 0, -150);
		settle(main, MainActivity.MAIN_NORMAL);
		swipe(main, 0, -150);
		settle(main, MainActivity.SHARE);
		assertEquals(View.VISIBLE, page(main, R.id.fragment_share).findViewById(R.id.linear_en).getVisibility());
		main.onBackPressed();
		settle(main, MainActivity.MAIN_NORMAL);
	}

	/** Waits until the sheet of pages rests on the given page. */
	static void settle(MainActivity main, int index) {
		// Row i of at is the sheet translation at which page i rests, so index must lie between 0
		// and 4. With w = 480 and h = 800, row 3 is (-720, -400) and row 4 is (0, -400). The float
		// comparison is exact, so the wait lasts until the animation lands on the value itself.
		int w = MRadarUtil.getWidth(main), h = MRadarUtil.getHeight(main);
		float[][] at = { { -w / 2, -h / 2 }, { -w / 2, 0 }, { -w / 2, -h }, { -w * 3 / 2, -h / 2 }, { 0, -h / 2 } };
		View sheet = main.findViewById(R.id.linear);
		assertTrue(Host.waitUntil(() -> main.getCurrentIndex() == index && sheet.getTranslationX() == at[index][0]
				&& sheet.getTranslationY() == at[index][1], 20000));
	}

	/** A finger moved by (dx, dy) within the 90 ms the main activity gives a swipe. */
	private static void swipe(MainActivity main, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 180, 320, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 180 + dx, 320 + dy, 0));
		// The finger is held still for 100 ms of looper time before lifting. The UP event is
		// stamped at t + 100.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		main.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 180 + dx, 320 + dy, 0));
	}

	private static View page(MainActivity main, int fragment) {
		return main.getFragmentManager().findFragmentById(fragment).getView();
	}

	private static ListView list(View page, int tab) {
		// Children of the ViewPager are taken in order as tabs: 0 is the normal list and 1 the
		// auto list.
		return (ListView) ((ViewPager) page.findViewById(R.id.viewpager)).getChildAt(tab);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static BelletoDBHelper db() {
		return BelletoDBHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	static String catalogue() throws Exception {
		// The path is relative, so the tests must run from the directory that holds stubs.
		return new String(Files.readAllBytes(Paths.get("stubs/catalogue/catalogue.json")), "UTF-8");
	}

	static List<BelletoMusicTrack> songs() throws Exception {
		return MRadarUtil.getTrackList(catalogue());
	}

	/** A match as the recognition service builds it. */
	static SimilarMusic match(BelletoMusicTrack song, double rating) {
		// The rating is set on the track passed in, before SimilarMusic.getSimilarMusic is called
		// with it.
		song.setRating(rating);
		return SimilarMusic.getSimilarMusic(song);
	}

	/** Saves a history as the recognition service does. */
	static void save(int type, long time, SimilarMusic... matches) {
		RecognizerHistory history = new RecognizerHistory();
		history.setType(type);
		// The time orders the page: a larger time is listed higher.
		history.setTime(time);
		db().insertHistory(history, Arrays.asList(matches));
	}
}

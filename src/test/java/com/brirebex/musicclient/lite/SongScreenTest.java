package com.brirebex.musicclient.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.common.CommonDefine;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.host.Host;
import com.brirebex.musicclient.lyric.LyricsBody;
import com.brirebex.musicclient.lyric.ScrollLrcView;
import com.brirebex.musicclient.player.PlayerEngine;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.player.PlayerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.MusicHandler;
import standin.StandInServer;

/** Play, lyrics, artist, lyric errors and the lyric-share selection: the song screen as the app opens it, against the stand-in music service. */
@RunWith(RobolectricTestRunner.class)
public class SongScreenTest {

	private static final long WAIT = 30000;

	private MainActivity mMain;

	/** The main page, from which results open the song screen. */
	@Before
	public void setUp() {
		StandInServer.start(new File("."));
		mMain = TestApp.mainPage();
	}

	/** Play streams the song through PlayerService and PlayerEngine with progress; a tap pauses, another resumes; closing stops it and keeps the downloaded song. */
	@Test
	public void playThenPause() throws Exception {
		Music song = song(true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PlayerEngine.getCachePath(song.getMd5())),
				new ShadowMediaPlayer.MediaInfo(20000, 0));
		ActivitySingle single = open(song, false, 0);
		PlayerManager player = AppMRadar.getInstance().getPlayerManager();
		single.findViewById(R.id.play).performClick();
		assertTrue(Host.waitUntil(player::isPlaying, WAIT));
		assertTrue(single.isPlay());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue((Integer) ReflectionHelpers.getField(single.findViewById(R.id.progress), "mProgress") > 0);
		single.findViewById(R.id.play).performClick();
		Host.pump();
		assertFalse(player.isPlaying());
		assertFalse(single.isPlay());
		single.findViewById(R.id.play).performClick();
		assertTrue(Host.waitUntil(() -> player.isPlaying() && single.isPlay(), WAIT));
		single.findViewById(R.id.back).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() == mMain, WAIT));
		assertFalse(player.isPlaying());
		assertTrue(new File(PlayerEngine.getMusicPath(song.getMd5())).isFile());
	}

	/** A song already cached plays from its file, with the music service out of reach. */
	@Test
	public void cachedSongPlaysOffline() throws Exception {
		Music song = song(false);
		File cached = new File(PlayerEngine.getMusicPath(song.getMd5()));
		cached.getParentFile().mkdirs();
		Files.copy(new File("stubs/catalogue/song2.mp3").toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
		ActivitySingle single = open(song, false, 0);
		StandInServer.stop();
		single.findViewById(R.id.play).performClick();
		assertTrue(Host.waitUntil(() -> AppMRadar.getInstance().getPlayerManager().isPlaying(), WAIT));
	}

	/** With download-while-play off, a song not cached streams straight from its URL. */
	@Test
	public void songStreamsWithoutDownloadWhilePlay() {
		Music song = song(false);
		PlayerManager player = AppMRadar.getInstance().getPlayerManager();
		notCached(song, "http://media.example/app/music/stream?md5=" + song.getMd5());
		PlayerEngine engine = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mPlayerService"), "mPlayerEngine");
		engine.setIsDownloadWhilePlay(false);
		try {
			open(song, false, 0).findViewById(R.id.play).performClick();
			assertTrue(Host.waitUntil(player::isPlaying, WAIT));
		} finally {
			engine.setIsDownloadWhilePlay(true);
		}
	}

	/** Play, pause and play again while the song still loads: one download, and it plays with no error. */
	@Test
	public void pauseAndPlayWhileLoadingPlaysWithoutError() {
		Music song = song(false);
		PlayerManager player = AppMRadar.getInstance().getPlayerManager();
		notCached(song, PlayerEngine.getCachePath(song.getMd5()));
		ActivitySingle single = open(song, false, 0);
		// As on a device, a player called in the wrong state throws.
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		try {
			single.findViewById(R.id.play).performClick();
			// Paused and played again at once, as the button does, while the song still loads.
			player.pause();
			player.play();
			assertTrue(Host.waitUntil(() -> player.isPlaying() && single.isPlay(), WAIT));
			Host.run(1000);
			assertTrue(single.isPlay());
		} finally {
			System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		}
	}

	/** In repeat-current mode the song after the current one is the current one again. */
	@Test
	public void repeatCurrentPlaysTheSameSongAgain() {
		PlayerManager player = AppMRadar.getInstance().getPlayerManager();
		Music song = song(true);
		player.setPlaylist(new ArrayList<Music>(Arrays.asList(song, song(false))));
		player.select(0);
		player.setRepeatMode(PlayerService.REPEAT_CURRENT);
		player.next();
		assertSame(song, player.getSelectedMusic());
		player.stop();
	}

	/** Removing a song listed before the selected one keeps that one selected. */
	@Test
	public void removingAnEarlierSongKeepsTheSelectedOne() {
		PlayerManager player = AppMRadar.getInstance().getPlayerManager();
		Music earlier = song(false), selected = song(true);
		player.setPlaylist(new ArrayList<Music>(Arrays.asList(earlier, selected, song(false))));
		player.select(1);
		player.remove(earlier);
		assertSame(selected, player.getSelectedMusic());
	}

	/** Opened from a recognition, the lyrics light the line at the matched offset (plus the time since). */
	@Test
	public void lyricsFromRecognitionFollowTheOffset() {
		Music song = song(true);
		long offset = 8000;
		long start = System.currentTimeMillis();
		ActivitySingle single = open(song, true, offset);
		ScrollLrcView view = (ScrollLrcView) single.findViewById(R.id.lyrics_view);
		int[] lit = { -1 };
		assertTrue(Host.waitUntil(() -> (lit[0] = litLine(view)) >= 0, WAIT));
		long since = System.currentTimeMillis() - start;
		LyricsBody body = LyricsBody.getLyric(single, CommonDefine.SD_CARD_BELLETO_LYRIC + song.getMd5() + ".lrc");
		assertTrue(lit[0] > 0 && lit[0] >= body.getCurrentIndex((int) offset));
		assertTrue(lit[0] <= body.getCurrentIndex((int) (offset + 3000 + since)));
	}

	/** A touch on the lyrics that is cancelled (the page takes the drag) holds them for 2 s, then they follow the song again. */
	@Test
	public void lyricsFollowAgainAfterACancelledTouch() {
		ActivitySingle single = open(song(true), true, 0);
		ScrollLrcView view = (ScrollLrcView) single.findViewById(R.id.lyrics_view);
		assertTrue(Host.waitUntil(() -> litLine(view) >= 0, WAIT));
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 10, 10, 0));
		int lit = litLine(view);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(Host.waitUntil(() -> litLine(view) > lit, WAIT));
	}

	/** A song the service has no lyrics for shows the not-found text. */
	@Test
	public void songWithoutLyricsShowsNotFound() {
		ActivitySingle single = open(song(false), false, 0);
		ScrollLrcView view = (ScrollLrcView) single.findViewById(R.id.lyrics_view);
		String notFound = single.getString(R.string.lrc_not_found);
		assertTrue(Host.waitUntil(() -> view.getChildCount() > 0 && notFound.equals(
				((TextView) ((ViewGroup) view.getChildAt(0)).getChildAt(1)).getText().toString()), WAIT));
	}

	/** The artist page shows the artist and its image; a lyric-error report reaches the service and is thanked. */
	@Test
	public void artistPageAndLyricErrorReport() throws Exception {
		Music song = song(true);
		ActivitySingle single = open(song, false, 0);
		single.findViewById(R.id.artist).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivityArtist, WAIT));
		ActivityArtist artist = (ActivityArtist) Host.top();
		assertEquals(song.getArtist(), ((TextView) artist.findViewById(R.id.name)).getText().toString());
		ImageView image = (ImageView) artist.findViewById(R.id.artist_image);
		assertTrue(Host.waitUntil(() -> image.getDrawable() != null, WAIT));
		artist.findViewById(R.id.back).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() == single, WAIT));

		single.findViewById(R.id.lrc_err).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.lyric_err).performClick();
		assertFalse(popup.isShowing());
		String thanks = single.getString(R.string.more_feedback_success);
		assertTrue(Host.waitUntil(() -> thanks.equals(ShadowToast.getTextOfLatestToast()), WAIT));
		boolean reported = false;
		for (String line : MusicHandler.reports()) {
			reported |= line.startsWith("error\t") && line.contains("md5sum=" + song.getMd5()) && line.contains("type=lyric");
		}
		assertTrue(reported);
	}

	/** Tapping a lyric line opens the share screen with it picked; a fourth pick is refused, and sharing nothing asks for a line. */
	@Test
	public void lyricShareTakesUpToThreeLines() {
		ActivitySingle single = open(song(true), false, 0);
		ScrollLrcView view = (ScrollLrcView) single.findViewById(R.id.lyrics_view);
		assertTrue(Host.waitUntil(() -> view.getChildCount() > 0 && ((ViewGroup) view.getChildAt(0)).getChildCount() > 6, WAIT));
		((ViewGroup) view.getChildAt(0)).getChildAt(2).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivityLrcShare, WAIT));
		ActivityLrcShare share = (ActivityLrcShare) Host.top();
		ViewGroup rows = (ViewGroup) ((ViewGroup) share.findViewById(R.id.lyrics_view)).getChildAt(0);
		rows.getChildAt(3).performClick();
		rows.getChildAt(4).performClick();
		String max = share.getString(R.string.share_lrc_max);
		Host.pump();
		assertNotEquals(max, ShadowToast.getTextOfLatestToast());
		rows.getChildAt(5).performClick();
		Host.pump();
		assertEquals(max, ShadowToast.getTextOfLatestToast());
		for (int i = 2; i <= 4; i++) {
			rows.getChildAt(i).performClick();
		}
		share.findViewById(R.id.btn_share).performClick();
		Host.pump();
		assertEquals(share.getString(R.string.share_lrc_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
	}

	/** Opens the song screen as a recognition (true and its offset) or a search (false, 0) on the main page does. */
	private ActivitySingle open(Music song, boolean isAutoScroll, long offset) {
		ActivitySingle.toActivity(mMain, song, isAutoScroll, offset);
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivitySingle, WAIT));
		return (ActivitySingle) Host.top();
	}

	/**
	 * Stops what plays (the one player service of the process outlives a test, and releasing a
	 * player may cache its song) and removes the song's cached file; the player knows the source
	 * as a 20 s song.
	 */
	private static void notCached(Music song, String source) {
		AppMRadar.getInstance().getPlayerManager().stop();
		new File(PlayerEngine.getMusicPath(song.getMd5())).delete();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(20000, 0));
	}

	/** The first catalogue song with lyrics, or the first without. */
	private static Music song(boolean withLyrics) {
		try {
			JSONArray songs = new JSONArray(new String(Files.readAllBytes(new File("stubs/catalogue/catalogue.json").toPath()), "UTF-8"));
			for (int i = 0; i < songs.length(); i++) {
				JSONObject o = songs.getJSONObject(i);
				if (o.has("lrc") == withLyrics) {
					Music music = new Music();
					music.setMd5(o.getString("md5"));
					music.setTitle(o.getString("title"));
					music.setArtist(o.getString("artist"));
					music.setAlbum(o.getString("album"));
					return music;
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no such song");
	}

	/** Index of the last lyric line drawn larger, the current one (a line once lit stays larger), or -1. */
	private static int litLine(ScrollLrcView view) {
		ViewGroup lines = view.getChildCount() > 0 ? (ViewGroup) view.getChildAt(0) : null;
		float lit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, view.getResources().getDisplayMetrics());
		for (int i = lines == null ? 0 : lines.getChildCount() - 2; i >= 1; i--) {
			if (((TextView) lines.getChildAt(i)).getTextSize() == lit) {
				return i - 1;
			}
		}
		return -1;
	}
}

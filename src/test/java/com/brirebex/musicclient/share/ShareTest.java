/*
 * Drives the app under Robolectric to share the app from the main page's share page and a song
 * from the song screen, then checks the newest ShareSDK outbox line and the latest toast for each
 * tap. Each share records the outbox size before the tap, so the line it returns is the first one
 * written after it, even if more follow. Switching to Chinese happens through
 * RuntimeEnvironment.setQualifiers before a fresh activity is started, which is why each test
 * starts its page again after the switch. The song screen is opened on top of whatever activity is
 * in front, or on a new main page when none is.
 */
package com.brirebex.musicclient.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import cn.sharesdk.framework.ShareSDK;

import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.host.Host;
import com.brirebex.musicclient.lite.ActivitySingle;
import com.brirebex.musicclient.lite.MainActivity;
import com.brirebex.musicclient.lite.R;
import com.brirebex.musicclient.lite.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Catalogue;
import standin.StandInServer;

/** Sharing the app and sharing a song, in English and then in Chinese: what reaches each platform's outbox, and the toasts. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Song page link used in the QZone titleUrl and the WeChat url and musicUrl; the song's md5 is
	 * appended directly after the trailing "md5=".
	 */
	private static final String SONG_PAGE = "http://music.sample.example/apptest/v2.php/wap/third?fromair=1&md5=";

	@Test
	public void shareTheAppFromTheSharePage() {
		MainActivity main = startMain();
		// In English the Chinese row of share buttons is hidden, so only the English platforms can
		// be tapped.
		assertEquals(View.GONE, main.findViewById(R.id.linear_ch).getVisibility());
		// A null toast makes share wait for the outbox line alone; the Facebook app share is not
		// checked for any toast.
		assertTrue(share(main, R.id.iv_facebook, "Facebook", null).contains("link=http://share.example/aboutus/index.php?version_type=air&os_type=android&lang=US"));
		for (String line : new String[] { share(main, R.id.iv_twitter, "Twitter", "Done"), share(main, R.id.iv_instragram, "Instagram", "Done") }) {
			assertTrue(line, line.contains("text=Instantly capture the great music") && line.endsWith("/image/share_bg"));
		}

		// The added qualifier takes effect for activities started afterwards, so the main page is
		// started again before the Chinese buttons are used.
		RuntimeEnvironment.setQualifiers("+zh-rCN");
		main = startMain();
		assertEquals(View.GONE, main.findViewById(R.id.linear_en).getVisibility());
		for (int id : new int[] { R.id.iv_wechat, R.id.iv_friends }) {
			String line = share(main, id, id == R.id.iv_wechat ? "Wechat" : "WechatMoments", null);
			// The tabs on both sides make this match one whole url field, because fields in an
			// outbox line are separated by tabs.
			assertTrue(line, line.contains("\turl=http://music.sample.example/aboutus/index.php?version_type=air&os_type=android&lang=CN\t"));
		}
		assertTrue(share(main, R.id.iv_sina, "SinaWeibo", "Done").endsWith("/image/share_bg"));
	}

	@Test
	public void shareASongFromTheSongScreen() throws Exception {
		// The first catalogue song, which the service knows, so it has an album image and a song
		// link.
		Catalogue.Song song = Catalogue.load(new File("stubs/catalogue")).songs().get(0);
		ActivitySingle single = startSingle(song.md5, song.title, song.artist);
		String album = "http://media.example/app/image/album?size=";
		// Exact match: the Facebook song share carries the "big" album image, while the QZone
		// share further down asks for "mid".
		assertEquals("Facebook\tlink=http://www.sample.example/\tname=" + song.title + "\tdescription=" + song.artist + "\tpicture=" + album + "big&md5=" + song.md5,
				share(single, R.id.facebook, "Facebook", null));
		// The Facebook app answers the dialog it was shown with a failure.
		shadowOf(single).callOnActivityResult(64206, Activity.RESULT_CANCELED, null);
		// Without this result the toast checked here would not be the failure one.
		assertEquals("Share failed", ShadowToast.getTextOfLatestToast());
		for (int id : new int[] { R.id.twitter, R.id.instagram }) {
			String line = share(single, id, id == R.id.twitter ? "Twitter" : "Instagram", "Shared");
			// The expected text holds a backslash and an n, which is how the outbox line writes
			// the line breaks between title, artist and app name.
			assertTrue(line, line.contains("text=" + song.title + "\\n" + song.artist + "\\nSampleApp\timagePath="));
			// Each finished share from the popup is expected to close the popup again.
			assertFalse(popup().isShowing());
		}

		RuntimeEnvironment.setQualifiers("+zh-rCN");
		// The English song screen is finished first, so startSingle waits for the new one and not
		// the finishing one.
		single.finish();
		single = startSingle(song.md5, song.title, song.artist);
		String qzone = share(single, R.id.qq_zone_share, "QZone", "Shared");
		assertTrue(qzone, qzone.contains("text=" + song.artist + "\ttitle=" + song.title + "\ttitleUrl=" + SONG_PAGE + song.md5 + "\timageUrl=" + album + "mid&md5=" + song.md5));
		assertFalse(popup().isShowing());
		assertTrue(share(single, R.id.weibo_share, "SinaWeibo", "Shared").contains("text=" + song.artist + "\timagePath="));
		assertFalse(popup().isShowing());
		for (int id : new int[] { R.id.weixin_share, R.id.friend_share }) {
			String line = share(single, id, id == R.id.weixin_share ? "Wechat" : "WechatMoments", "Shared");
			// A known song gives WeChat a 160x160 bitmap for the album image.
			assertTrue(line, line.contains("title=" + song.title + "\turl=" + SONG_PAGE + song.md5 + "\tmusicUrl=" + SONG_PAGE + song.md5 + "\timageData=bitmap 160x160"));
		}

		// A song the service does not know: no album image, so the launcher icon, and no music link, so WeChat reports an error.
		single.finish();
		// An md5 the catalogue does not hold.
		single = startSingle("0123456789abcdef0123456789abcdef", "Unknown", "Nobody");
		assertTrue(share(single, R.id.weixin_share, "Wechat", "Share failed").contains("musicUrl=\timageData=bitmap 48x48"));
	}

	/** Taps a share page button, or the share control and then the popup's button; waits for the outbox line and the toast. */
	private static String share(Activity activity, int id, String platform, String toast) {
		// The new line's index is the old size, used by get(before) below.
		int before = outbox().size();
		// Clearing toasts keeps an earlier share's toast from satisfying the wait.
		ShadowToast.reset();
		View button = activity.findViewById(id);
		// The song screen's platform buttons are not in its layout, so a null lookup means the
		// share control must open the popup first.
		if (button == null) {
			activity.findViewById(R.id.share).performClick();
			button = popup().getContentView().findViewById(id);
		}
		button.performClick();
		// Platform.share writes and reports on its own thread, so both the outbox line and the
		// toast have to be waited for.
		assertTrue(platform, Host.waitUntil(() -> outbox().size() > before
				&& (toast == null || toast.equals(ShadowToast.getTextOfLatestToast())), 20000));
		String line = outbox().get(before);
		assertTrue(line, line.startsWith(platform + "\t"));
		return line;
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static ActivitySingle startSingle(String md5, String title, String artist) {
		// Reuses the front activity as the launch source; startMain only runs when no activity is
		// open.
		Activity top = Host.top() != null ? Host.top() : startMain();
		Music music = new Music();
		music.setMd5(md5);
		music.setTitle(title);
		music.setArtist(artist);
		ActivitySingle.toActivity(top, music, false, 0);
		// Also requires the activity not to be finishing, so a screen closed just before cannot
		// pass the check.
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivitySingle && !Host.top().isFinishing(), 20000));
		return (ActivitySingle) Host.top();
	}

	/** Starts the app (guide already seen) and goes to the share page, as an upward swipe does. */
	private static MainActivity startMain() {
		StandInServer.start(new File("."));
		MainActivity main = TestApp.mainPage();
		main.setCurrentIndex(2);
		// Idles the main looper for one second so tasks posted by the page change have run before
		// any button is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return main;
	}

	private static List<String> outbox() {
		File file = ShareSDK.getOutboxFile(RuntimeEnvironment.getApplication());
		try {
			// No outbox file yet means no share has been written, so an empty list is returned; a
			// read failure fails the test.
			return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}

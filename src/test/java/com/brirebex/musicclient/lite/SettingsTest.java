/*
 * Goes through the settings entries in list order, each step ending with the main activity on top
 * for the next: clearing the cache, rating in the market, the about page in ActivityWeb, the theme
 * picker and the guide. Robolectric shadows supply the platform side. They provide the latest
 * dialog and popup window, a mode in which unresolved intents fail, and the WebView's client,
 * whose callbacks are called directly for a failed and a finished load.
 */
package com.brirebex.musicclient.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.common.CommonDefine;
import com.brirebex.musicclient.host.Host;
import com.brirebex.musicclient.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The settings page: its six entries and what each opens or does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsClearRateAboutThemeAndGuide() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MainActivity main = TestApp.mainPage();
		main.findViewById(R.id.iv_tosetting).performClick();
		HistoryTest.settle(main, MainActivity.SETTING);
		ListView list = (ListView) main.getFragmentManager().findFragmentById(R.id.fragment_setting).getView()
				.findViewById(R.id.listview);
		// The wait also requires translationX 0 on the last row, so it waits out that row's
		// slide-in.
		assertTrue(Host.waitUntil(() -> list.getChildCount() == 6 && list.getChildAt(5).getTranslationX() == 0, 20000));
		assertEquals(main.getString(R.string.main_setting_new), ((TextView) list.getChildAt(5)).getText().toString());
		Host.screenshot(main, "j13-settings");

		// clear cache: the tree goes but for files right inside a folder named Music
		File root = new File(CommonDefine.SD_CARD_ROOT_PATH);
		// a.mp3 and b.mp3 each sit right inside a folder named Music or music, so they stay. d.lrc
		// is one folder deeper and is deleted.
		File[] kept = { file(root, "Music/a.mp3"), file(root, "cache/music/b.mp3") };
		File[] gone = { file(root, "cache/c.tmp"), file(root, "Music/lyric/d.lrc"), file(root, "image/e.png") };
		list.getChildAt(1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView message = (TextView) dialog.findViewById(R.id.tv_result);
		assertTrue(Host.waitUntil(() -> message.getText().toString().equals(main.getString(R.string.completed)), 20000));
		// Once the text reads completed, the dialog closes by itself within half a second of
		// looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(dialog.isShowing());
		for (File f : kept) {
			assertTrue(f.exists());
		}
		for (File f : gone) {
			assertFalse(f.exists());
		}

		// rate: the market, or a toast when nothing takes the intent
		list.getChildAt(2).performClick();
		Host.pump();
		// The first tap records the market intent in Host.sOtherIntents.
		assertEquals("market://details?id=" + main.getPackageName(), Host.sOtherIntents.get(0).getDataString());
		// With checkActivities on, starting an intent that nothing resolves fails, so the second
		// tap toasts dofail. The check is turned off afterwards so later starts are unaffected.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		list.getChildAt(2).performClick();
		Host.pump();
		assertEquals(main.getString(R.string.dofail), ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// about: the web page, its error view, refresh and back
		list.getChildAt(3).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivityWeb, 20000));
		ActivityWeb web = (ActivityWeb) Host.top();
		WebView view = (WebView) web.findViewById(R.id.webView);
		String url = shadowOf(view).getLastLoadedUrl();
		assertEquals("http://app.example/AboutUS/index.html", url);
		WebViewClient engine = shadowOf(view).getWebViewClient();
		// The error callback is called directly for a failed load, and it must show the refresh
		// view.
		engine.onReceivedError(view, -2, "offline", url);
		assertEquals(View.VISIBLE, web.findViewById(R.id.refresh_in_page).getVisibility());
		Host.pump();
		Host.screenshot(web, "j13-about-error");
		web.findViewById(R.id.refresh_in_page).performClick();
		// Refresh reloads exactly once and hides refresh_tip.
		assertEquals(1, shadowOf(view).getReloadInvocations());
		assertEquals(View.GONE, web.findViewById(R.id.refresh_tip).getVisibility());
		engine.onPageFinished(view, url);
		// After the finished callback, a second of looper time brings the WebView back to visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, view.getVisibility());
		web.findViewById(R.id.back).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() == main, 20000));

		// theme: a picked colour reaches every observer and is kept for the next start
		list.getChildAt(4).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		((ViewGroup) pop.getContentView().findViewById(R.id.item_layout)).getChildAt(3).performClick();
		int colour = main.getResources().getColor(R.color.theme_color_4);
		// The picked colour reaches both the frame background and the record button's text at
		// once.
		assertEquals(colour, ((ColorDrawable) main.findViewById(R.id.frame_bg).getBackground()).getColor());
		assertEquals(colour, ((TextView) main.findViewById(R.id.tv_record)).getCurrentTextColor());
		pop.getContentView().findViewById(R.id.control_hint).performClick();
		assertFalse(pop.isShowing());
		// Clearing the singleton makes getInstance build a new ThemeManager, which must return the
		// kept theme_color_4.
		ThemeManager.mThemeManager = null;
		assertEquals(R.color.theme_color_4, ThemeManager.getInstance(app).getTheme());

		// guide: its last page only closes it
		list.getChildAt(5).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivityNew, 20000));
		ViewPager pager = (ViewPager) Host.top().findViewById(R.id.viewpager);
		// The pager jumps straight to the last of its five pages.
		pager.setCurrentItem(4, false);
		Host.pump();
		LaunchTest.lastPageImage(pager).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() == main, 20000));
	}

	private static File file(File root, String path) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		// createNewFile makes an empty file and returns false, without throwing, when the file
		// already exists.
		f.createNewFile();
		return f;
	}
}

package com.brirebex.musicclient.host;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;

import com.brirebex.musicclient.lite.ActivityNew;
import com.brirebex.musicclient.lite.ActivitySingle;
import com.brirebex.musicclient.lite.ActivitySplash;
import com.brirebex.musicclient.lite.MainActivity;
import com.brirebex.musicclient.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The start: runs the app in Robolectric as a fresh install, from its launcher ActivitySplash, and
 * saves a screenshot of each screen it reaches under target/screens.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private final List<File> mScreens = new ArrayList<>();

	@Test
	public void start() throws Exception {
		// The stand-in servers, and the app's recognition server address, before anything asks for them.
		StandInServer.start(new File("."));
		RuntimeEnvironment.getApplication().getSharedPreferences("ip", Context.MODE_PRIVATE).edit()
				.putString("default", "127.0.0.1").commit();
		Activity splash = Host.launch(ActivitySplash.class, null);
		shot(splash, "01-splash");
		expect(Host.waitUntil(() -> Host.top() instanceof ActivityNew, 20000), "the guide");
		ActivityNew guide = (ActivityNew) Host.top();
		shot(guide, "02-guide");
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		pager.setCurrentItem(4, false);
		Host.pump();
		shot(guide, "03-guide-last");
		pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.iv_img).performClick();
		expect(Host.waitUntil(() -> Host.top() instanceof MainActivity, 20000), "the main page");
		Host.run(1000);
		shot(Host.top(), "04-main");
		// A catalogue song playing into the microphone, then START: its song screen.
		Host.microphone(new File("stubs/catalogue/song3.mp3"), 0);
		Host.run(3000);
		Host.top().findViewById(R.id.tv_record).performClick();
		expect(Host.waitUntil(() -> Host.top() instanceof ActivitySingle, 30000), "the song screen from recognition");
		Host.run(2000);
		shot(Host.top(), "05-song-from-recognition");
		// Back to the main page, and its other pages in turn.
		Host.top().finish();
		expect(Host.waitUntil(() -> Host.top() instanceof MainActivity, 20000), "the main page again");
		MainActivity main = (MainActivity) Host.top();
		String[] pages = { "04-main", "06-auto", "07-share", "08-history", "09-settings" };
		for (int page = 1; page < pages.length; page++) {
			main.setCurrentIndex(page);
			Host.run(2000);
			shot(main, pages[page]);
			main.setCurrentIndex(0);
			Host.run(2000);
		}
		for (File f : mScreens) {
			System.out.println("screen: " + f);
		}
	}

	private void shot(Activity activity, String name) throws Exception {
		mScreens.add(Host.screenshot(activity, name));
	}

	private static void expect(boolean reached, String what) {
		if (!reached) {
			throw new AssertionError("did not reach " + what + "; top is " + Host.top());
		}
	}
}

package com.brirebex.musicclient.host;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.brirebex.musicclient.lite.ActivityNew;
import com.brirebex.musicclient.lite.ActivitySplash;
import com.brirebex.musicclient.lite.MainActivity;
import com.brirebex.musicclient.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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

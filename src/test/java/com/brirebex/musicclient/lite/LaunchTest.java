package com.brirebex.musicclient.lite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.brirebex.musicclient.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Splash, the guide on a fresh install and its last page to the main page; later starts go straight to the main page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void freshInstallShowsGuideThenMainAndLaterStartsSkipIt() {
		Host.launch(ActivitySplash.class, null);
		assertTrue(Host.waitUntil(() -> Host.top() instanceof ActivityNew, 20000));
		ActivityNew guide = (ActivityNew) Host.top();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		assertTrue(pager.getAdapter().getCount() == 5);
		pager.setCurrentItem(4, false);
		Host.pump();
		assertFalse(Host.top() instanceof MainActivity);
		lastPageImage(pager).performClick();
		assertTrue(Host.waitUntil(() -> Host.top() instanceof MainActivity, 20000));
		assertTrue(guide.isFinishing() || guide.isDestroyed());

		boolean[] sawGuide = new boolean[1];
		Host.launch(ActivitySplash.class, null);
		assertTrue(Host.waitUntil(() -> {
			sawGuide[0] |= Host.top() instanceof ActivityNew;
			return Host.top() instanceof MainActivity;
		}, 20000));
		assertFalse(sawGuide[0]);
	}

	/** The guide's last page is the only one whose image takes a tap. */
	static View lastPageImage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View image = pager.getChildAt(i).findViewById(R.id.iv_img);
			if (image.hasOnClickListeners()) {
				return image;
			}
		}
		throw new AssertionError("no last page");
	}
}

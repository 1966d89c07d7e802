package com.brirebex.musicclient.lite;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.brirebex.musicclient.database.history.BelletoDBHelper;
import com.brirebex.musicclient.database.history.RecognizerHistory;
import com.brirebex.musicclient.host.Host;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import standin.Catalogue;

/** The installed app as the tests find it: its main page, the catalogue's md5s and the saved history. */
public final class TestApp {

	/** A later start of the app, past the guide, up to a new main page whose recognition server is the stand-in. */
	public static MainActivity mainPage() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("ip", Context.MODE_PRIVATE).edit().putString("default", "127.0.0.1").commit();
		app.getSharedPreferences("splash", Context.MODE_PRIVATE).edit().putBoolean("doresoair_new_1.0", true).commit();
		Activity before = Host.top();
		Host.launch(ActivitySplash.class, null);
		assertTrue(Host.waitUntil(() -> Host.top() instanceof MainActivity && Host.top() != before, 20000));
		return (MainActivity) Host.top();
	}

	public static String md5(String file) throws Exception {
		for (Catalogue.Song song : Catalogue.load(new File("stubs/catalogue")).songs()) {
			if (song.file.getName().equals(file)) {
				return song.md5;
			}
		}
		throw new AssertionError(file);
	}

	/** History rows of the type, newest first. */
	public static List<RecognizerHistory> history(int type) {
		return BelletoDBHelper.getInstance(RuntimeEnvironment.getApplication()).queryAllHistory(type, false);
	}
}

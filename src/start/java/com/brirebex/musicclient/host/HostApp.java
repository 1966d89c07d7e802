package com.brirebex.musicclient.host;

import com.brirebex.musicclient.lite.AppMRadar;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * The app's own Application, AppMRadar, with the host's part done first: the device's storage, its
 * microphone, and, as the system would, answers to the app's bindService before AppMRadar.onCreate
 * starts its init (see Host). When a test ends, the app's activities and services end too, so that
 * none of its work (a running recording, say) outlives the test.
 */
public class HostApp extends AppMRadar implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		// The device's shared storage, at a path with capitals as some devices have.
		try {
			ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("SDCard"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Host.answerBindings(this);
		// The device's microphone hears silence in real time until a song is played into it
		// (Robolectric's own source answers at once, which floods the main looper with audio).
		Host.microphone(null, 0);
		super.onCreate();
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		Host.end();
	}
}

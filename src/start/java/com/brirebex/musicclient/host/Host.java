package com.brirebex.musicclient.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;

import com.brirebex.musicclient.nativemethod.BelletoMP3DecoderImpl;
import com.brirebex.musicclient.nativemethod.DClientSessionWrapper;
import com.brirebex.musicclient.player.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The system's part under Robolectric, shared by the start and the tests: Robolectric records
 * startActivity, startService and bindService but runs none of them, so this launches each started
 * activity, creates each service once and hands it the intents the app starts, and answers
 * bindings; it also plays a song into the microphone. It holds no app logic.
 */
public final class Host {

	private static final Map<Class<?>, ServiceController<?>> sServices = new HashMap<>();
	private static final List<ActivityController<?>> sActivities = new ArrayList<>();
	/** Started intents that name no activity of the app (market, installer, share, ...). */
	public static final List<Intent> sOtherIntents = new ArrayList<>();
	private static int sStartId;
	/** What the microphone hears: 8 kHz mono 16-bit PCM, playing since sSongStart (ms). */
	private static volatile byte[] sSong = new byte[0];
	private static volatile long sSongStart;
	private static volatile int sSongId;
	/** Per AudioRecord: the song it last heard and its place in it (bytes). */
	private static final Map<AudioRecord, long[]> sHeard = new WeakHashMap<>();

	private Host() {
	}

	/** Called by HostApp before the app's own onCreate, so that its first bindService is answered. */
	static void answerBindings(Application app) {
		sServices.clear();
		sActivities.clear();
		sOtherIntents.clear();
		Intent intent = new Intent(app, PlayerService.class);
		ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, intent).create();
		sServices.put(PlayerService.class, player);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
				player.get().onBind(intent));
	}

	/**
	 * Called by HostApp when a test ends, as the system ends the app's process: destroys its
	 * activities, top first, then its services, whose own stop code ends their work, and waits
	 * (5 s at most) until no thread runs the app's code. What those threads post meanwhile is
	 * never run: Robolectric empties the main looper before the next test.
	 */
	static void end() {
		for (int i = sActivities.size() - 1; i >= 0; i--) {
			sActivities.get(i).close();
		}
		for (ServiceController<?> controller : sServices.values()) {
			controller.destroy();
		}
		sActivities.clear();
		sServices.clear();
		long end = System.currentTimeMillis() + 5000;
		while (runsAppCode() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static boolean runsAppCode() {
		String host = Host.class.getPackage().getName();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : thread.getValue()) {
				String name = frame.getClassName();
				if ((name.startsWith("com.brirebex.") || name.startsWith("com.belleto.")) && !name.startsWith(host)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Launches an activity as the launcher or another app would. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		}
		Activity below = top();
		if (below != null) {
			controllerOf(below).pause();
		}
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		sActivities.add(controller);
		if (below != null) {
			controllerOf(below).stop();
		}
		return controller.get();
	}

	/** One round of the system: runs the main looper, starts what the app asked for, ends finished activities. */
	@SuppressWarnings("unchecked")
	public static void pump() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			Class<?> cls = classOf(intent);
			if (cls != null && Activity.class.isAssignableFrom(cls)) {
				launch((Class<Activity>) cls, intent);
			} else {
				sOtherIntents.add(intent);
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> cls = classOf(intent);
			if (cls == null) {
				continue;
			}
			ServiceController<?> controller = sServices.get(cls);
			if (controller == null) {
				controller = Robolectric.buildService((Class<Service>) cls, intent).create();
				sServices.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++sStartId);
		}
		for (int i = sActivities.size() - 1; i >= 0; i--) {
			ActivityController<?> controller = sActivities.get(i);
			if (controller.get().isFinishing()) {
				boolean wasTop = i == sActivities.size() - 1;
				sActivities.remove(i);
				controller.pause().stop().destroy();
				Activity next = top();
				if (wasTop && next != null) {
					controllerOf(next).restart().start().resume();
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds or the time is up; tells which. */
	public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Pumps for the given time. */
	public static void run(long ms) {
		waitUntil(() -> false, ms);
	}

	public static Activity top() {
		return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1).get();
	}

	public static <T> T service(Class<T> cls) {
		ServiceController<?> controller = sServices.get(cls);
		return controller == null ? null : cls.cast(controller.get());
	}

	/**
	 * The device's microphone: from now on every AudioRecord, running or new, hears the song in
	 * real time as if it had started playing startMs ago, then silence; a null song is silence.
	 */
	public static void microphone(File mp3, long startMs) {
		byte[] pcm = new byte[0];
		if (mp3 != null) {
			BelletoMP3DecoderImpl decoder = new BelletoMP3DecoderImpl();
			byte[] raw = decoder.decodeFile(mp3.getPath(), 0, false);
			pcm = DClientSessionWrapper.resample(raw, raw.length, decoder.getSampleRate(),
					decoder.getChannelsNum(), true);
		}
		sSong = pcm;
		sSongStart = System.currentTimeMillis() - startMs;
		sSongId++;
		// Robolectric asks the provider on every read, so each AudioRecord's place in the song is kept here.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				long[] heard;
				synchronized (sHeard) {
					heard = sHeard.computeIfAbsent(record, r -> new long[] { -1, 0 });
				}
				if (heard[0] != sSongId) {
					heard[0] = sSongId;
					heard[1] = (System.currentTimeMillis() - sSongStart) * 16;
				}
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				byte[] song = sSong;
				for (int i = 0; i < size; i++, heard[1]++) {
					buffer[offset + i] = heard[1] >= 0 && heard[1] < song.length ? song[(int) heard[1]] : 0;
				}
				return size;
			}
		});
	}

	/** Draws the activity's window into a PNG under target/screens and returns the file. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsoluteFile();
	}

	private static ActivityController<?> controllerOf(Activity activity) {
		for (ActivityController<?> controller : sActivities) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new IllegalStateException("not launched by the host: " + activity);
	}

	private static Class<?> classOf(Intent intent) {
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}

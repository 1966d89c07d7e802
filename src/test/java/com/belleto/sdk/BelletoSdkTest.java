package com.belleto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.belleto.sdk.utils.BelletoMusicTrack;
import com.brirebex.musicclient.lite.TestApp;
import com.brirebex.musicclient.nativemethod.BelletoMP3DecoderImpl;
import com.brirebex.musicclient.nativemethod.DClientSessionWrapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/** Recognising a file or PCM through BelletoManager, and the rules of a recognition session. */
@RunWith(RobolectricTestRunner.class)
public class BelletoSdkTest {

	private static final String KEY = "YOUR_BELLETO_APP_KEY";
	private final List<String> mHeard = new ArrayList<String>();

	@Before
	public void setUp() {
		RuntimeEnvironment.getApplication().getSharedPreferences("ip", Context.MODE_PRIVATE).edit()
				.putString("default", "127.0.0.1").commit();
		StandInServer.start(new File("."));
	}

	@Test
	public void mp3AndPcmAreRecognisedMissingFileAndEmptyBufferFail() throws Exception {
		BelletoManager manager = new BelletoManager(config(KEY));
		String mp3 = new File("stubs/catalogue/song3.mp3").getAbsolutePath();
		// The md5 that the catalogue assigns to song3.mp3, which is what the listener should
		// report.
		String md5 = TestApp.md5("song3.mp3");
		// Registers an audio/mpeg MIME type for this path with Robolectric's
		// MediaMetadataRetriever shadow, which otherwise holds no metadata for the file.
		ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
		manager.recognize_mp3(mp3);
		// Only the md5 is expected here, with no "end" entry, unlike the three calls below.
		assertEquals(Arrays.asList(md5), heard());

		BelletoMP3DecoderImpl decoder = new BelletoMP3DecoderImpl();
		byte[] raw = decoder.decodeFile(mp3, 0, false);
		byte[] pcm = DClientSessionWrapper.resample(raw, raw.length, decoder.getSampleRate(), decoder.getChannelsNum(), true);
		// At 8 kHz mono 16-bit, one second is 16000 bytes, so this keeps seconds 5 to 10: 80000
		// bytes.
		pcm = Arrays.copyOfRange(pcm, 5 * 16000, 10 * 16000);
		manager.recognize_pcm(pcm, pcm.length, false);
		assertEquals(Arrays.asList(md5, "end"), heard());

		manager.recognize_mp3("/no/such/file.mp3");
		// A path that does not exist yields error 4006 followed by "end".
		assertEquals(Arrays.asList("4006", "end"), heard());
		manager.recognize_pcm(new byte[0], 0, false);
		// An empty buffer of length 0 yields error 4021 followed by "end".
		assertEquals(Arrays.asList("4021", "end"), heard());
	}

	@Test
	public void sessionMapsServerAnswersAndRetriesFailedRequests() throws Exception {
		// A wrong appkey: no session, "invalid appkey" 10001 reported as 4011.
		BelletoRecognizer bad = recognizer("WRONG_KEY", "http://127.0.0.1/dsearch2");
		assertFalse(bad.start());
		bad.processResult(config(KEY).listener, false);
		assertEquals(Arrays.asList("4011"), mHeard);
		mHeard.clear();

		// Audio that matches nothing: resume asks for 3 s more; stop ends it, "no result" 10002 reported as 4012.
		BelletoRecognizer silence = recognizer(KEY, "http://127.0.0.1/dsearch2");
		assertTrue(silence.start());
		// Feeds 4 s of zero samples (64000 bytes) straight to the session's DClient.
		silence.getmDClient().resume(new byte[4 * 16000], 4 * 16000);
		assertEquals(BelletoRecognizer.RESULT_CONTINUE, silence.resume(null));
		// After the RESULT_CONTINUE answer, the session's retry parameter must be 6000.
		assertEquals(6000, silence.getParam().retry);
		assertEquals(BelletoRecognizer.RESULT_NORESUME, silence.stop());
		silence.processResult(config(KEY).listener, false);
		assertEquals(Arrays.asList("4012"), mHeard);
		mHeard.clear();

		// A server answering 500: start tries 3 times, then reports an HTTP error, 4002.
		AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back for the URL below.
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", ex -> {
			hits.incrementAndGet();
			// Each request is counted and answered with status 500 and no body, since -1 means no
			// response body.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		broken.start();
		BelletoRecognizer down = recognizer(KEY, "http://127.0.0.1:" + broken.getAddress().getPort() + "/dsearch2");
		assertFalse(down.start());
		broken.stop(0);
		// Three hits means start() made exactly three attempts before giving up.
		assertEquals(3, hits.get());
		down.processResult(config(KEY).listener, false);
		assertEquals(Arrays.asList("4002"), mHeard);
	}

	/**
	 * Only the appkey varies between tests; the secret and the application context are always the
	 * same.
	 */
	private BelletoConfig config(String appkey) {
		BelletoConfig config = new BelletoConfig();
		config.appkey = appkey;
		config.appSecret = "YOUR_BELLETO_APP_SECRET";
		config.context = RuntimeEnvironment.getApplication();
		config.listener = new BelletoListener() {
			@Override
			public void onRecognizeSuccess(BelletoMusicTrack[] tracks, String json) {
				for (BelletoMusicTrack track : tracks) {
					mHeard.add(track.getMd5());
				}
			}

			@Override
			public void onRecognizeFail(int error, String msg) {
				mHeard.add(String.valueOf(error));
			}

			@Override
			public void onRecognizeEnd() {
				mHeard.add("end");
			}
		};
		return config;
	}

	private BelletoRecognizer recognizer(String appkey, String url) {
		BelletoRecognizer recognizer = new BelletoRecognizer(config(appkey));
		recognizer.setUrl(url + "?appkey=" + appkey);
		return recognizer;
	}

	/** What the listener heard once the manager's messages are delivered; then forgets it. */
	private List<String> heard() {
		// Without this idle, callbacks still queued on the main looper would be missing from the
		// list.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> heard = new ArrayList<String>(mHeard);
		mHeard.clear();
		return heard;
	}
}

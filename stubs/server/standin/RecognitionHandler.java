// Stand-in recognition server: /dsearch2 and /tag2 (start, resume, stop), matching uploaded fingerprints against the catalogue.
package standin;

import com.belleto.sdk.utils.BelletoUtils;
import com.brirebex.musicclient.nativemethod.BelletoMP3DecoderImpl;
import com.brirebex.musicclient.nativemethod.DClientSessionWrapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wire format: multipart form fields as BelletoRecognizer sends them (cmd, appkey, sid, request_id, sample_ext = fingerprint
 * bytes, ...). Replies are JSON arrays: start gives [{sid, retry, request_id, service_type, ekey}]; resume and stop give the
 * matches [{md5sum, title, artist, album, rating, offset}, ...], or [{retry, request_id, resume:true}] to wait for more
 * audio, or [{error, errorcode, resume:false}] (10001 bad appkey, 10002 no result, 10005 unknown sid).
 */
public class RecognitionHandler implements HttpHandler {

	static final String APP_KEY = "YOUR_BELLETO_APP_KEY";
	static final String APP_SECRET = "YOUR_BELLETO_APP_SECRET";
	/** The session config handed out in ekey; it differs from the client's default, so a wrong secret matches nothing. */
	static final int[] CONFIG = { 40, 15, 5, 7, 3, 4, 2, 1 };

	/** Fingerprint words per second (one 32-bit word per 16 ms, see stubs/native/dclient.c). */
	private static final double WORDS_PER_SECOND = 62.5;
	private static final int FIRST_RETRY = 3000;
	private static final int RETRY_STEP = 3000;
	/** /tag2 gives up when this much audio matched nothing. */
	private static final int TAG_MAX_SECONDS = 12;
	/** Words compared at a time, fewest words worth comparing, and how far back from the end of the upload to look. */
	private static final int WINDOW = 150;
	private static final int MIN_WORDS = 100;
	private static final int TAIL = 750;
	private static final int WINDOW_STEP = 31;
	/** Score (see match) under which a song matches. */
	private static final double MATCH_SCORE = 0.2;
	/** Audio past the last word's start: the 256 ms frame and the config's 40 ms start offset. */
	private static final int LAST_FRAME_MS = 296;

	private final Catalogue mCatalogue;
	private final Map<String, int[]> mPrints = new HashMap<String, int[]>();
	private final Map<String, Session> mSessions = new ConcurrentHashMap<String, Session>();
	private final AtomicInteger mNextSid = new AtomicInteger(1);

	private static class Session {
		int retry = FIRST_RETRY;
		int requestId = 1;
	}

	private static class Match {
		Catalogue.Song song;
		double score = 1;
		/** song position at the end of the upload, in words */
		int end;
	}

	/** Starts making the catalogue's fingerprints in the background, so the first request need not wait for them. */
	public RecognitionHandler(Catalogue catalogue) {
		mCatalogue = catalogue;
		Thread warmUp = new Thread(() -> {
			for (Catalogue.Song song : catalogue.songs()) {
				print(song);
			}
		}, "recognition-prints");
		warmUp.setDaemon(true);
		warmUp.start();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String reply;
		try {
			Map<String, byte[]> form = parseMultipart(ex);
			reply = answer(ex.getRequestURI().getPath().startsWith("/tag2"), form).toString();
		} catch (JSONException e) {
			reply = "[{\"error\":\"server error\",\"errorcode\":\"30001\"}]";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONArray answer(boolean tag, Map<String, byte[]> form) throws JSONException {
		String cmd = text(form, "cmd");
		if (!APP_KEY.equals(text(form, "appkey"))) {
			return error("invalid appkey", 10001);
		}
		if ("start".equals(cmd)) {
			String sid = "sid" + mNextSid.getAndIncrement();
			Session session = new Session();
			mSessions.put(sid, session);
			StringBuilder config = new StringBuilder();
			for (int c : CONFIG) {
				config.append(config.length() > 0 ? ":" : "").append(c);
			}
			JSONObject o = new JSONObject();
			o.put("sid", sid);
			o.put("retry", session.retry);
			o.put("request_id", session.requestId);
			o.put("service_type", DClientSessionWrapper.SessionType.EXT);
			o.put("ekey", BelletoUtils.niceEnc(config.toString(), APP_SECRET));
			return new JSONArray().put(o);
		}
		String sid = text(form, "sid");
		Session session = sid == null ? null : mSessions.get(sid);
		if (session == null || !("resume".equals(cmd) || "stop".equals(cmd))) {
			return error("invalid sid or cmd", 10005);
		}
		int[] query = words(form.get("sample_ext"));
		List<Match> matches = query.length >= MIN_WORDS ? match(query) : new ArrayList<Match>();
		if (!matches.isEmpty()) {
			mSessions.remove(sid);
			JSONArray array = new JSONArray();
			for (Match m : matches) {
				JSONObject o = new JSONObject();
				o.put("md5sum", m.song.md5);
				o.put("title", m.song.title);
				o.put("artist", m.song.artist);
				o.put("album", m.song.album);
				o.put("rating", Math.round((1 - 2 * m.score) * 100) / 100.0);
				o.put("offset", Math.round(Math.max(0, m.end) * 1000 / WORDS_PER_SECOND) + LAST_FRAME_MS);
				array.put(o);
			}
			return array;
		}
		double seconds = query.length / WORDS_PER_SECOND;
		// A tag client that sent less than it was asked for has no more audio.
		if ("stop".equals(cmd) || tag && (seconds + 1 < session.retry / 1000.0 || seconds >= TAG_MAX_SECONDS)) {
			mSessions.remove(sid);
			return error("no result", 10002);
		}
		session.retry += RETRY_STEP;
		session.requestId++;
		JSONObject o = new JSONObject();
		o.put("retry", session.retry);
		o.put("request_id", session.requestId);
		o.put("resume", true);
		return new JSONArray().put(o);
	}

	/**
	 * Slides windows from the end of the query over each song's fingerprint; silent windows (few distinct words) are
	 * skipped. The score is the bit error rate over the one expected between unrelated prints of the same bit rates, halved:
	 * about 0.5 for unrelated audio, 0 for the same. Returns the matching songs, best first.
	 */
	private List<Match> match(int[] query) {
		int w = Math.min(WINDOW, query.length);
		List<Match> matches = new ArrayList<Match>();
		for (Catalogue.Song song : mCatalogue.songs()) {
			int[] print = print(song);
			double[] songRates = bitRates(print, 0, print.length);
			Match m = new Match();
			m.song = song;
			for (int a = Math.max(0, query.length - TAIL); a + w <= query.length; a += WINDOW_STEP) {
				Set<Integer> distinct = new HashSet<Integer>();
				for (int i = a; i < a + w; i++) {
					distinct.add(query[i]);
				}
				if (distinct.size() < w / 4) {
					continue;
				}
				double[] rates = bitRates(query, a, w);
				double expected = 0;
				for (int j = 0; j < 32; j++) {
					expected += (rates[j] * (1 - songRates[j]) + songRates[j] * (1 - rates[j])) / 32;
				}
				double unit = 64.0 * w * Math.max(expected, 0.05);
				int limit = (int) Math.ceil(m.score * unit);
				for (int b = 0; b + w <= print.length; b++) {
					int errors = 0;
					for (int i = 0; i < w && errors < limit; i++) {
						errors += Integer.bitCount(query[a + i] ^ print[b + i]);
					}
					if (errors < limit) {
						limit = errors;
						m.score = errors / unit;
						m.end = b - a + query.length;
					}
				}
			}
			if (m.score < MATCH_SCORE) {
				int i = 0;
				while (i < matches.size() && matches.get(i).score <= m.score) {
					i++;
				}
				matches.add(i, m);
			}
		}
		return matches;
	}

	/** How often each of the 32 bits is set in words[from, from + n). */
	private static double[] bitRates(int[] words, int from, int n) {
		double[] rates = new double[32];
		for (int i = from; i < from + n; i++) {
			for (int j = 0; j < 32; j++) {
				rates[j] += (words[i] >>> j & 1) / (double) n;
			}
		}
		return rates;
	}

	/** The song's fingerprint under CONFIG, made by the client's own native code; kept once made. */
	private synchronized int[] print(Catalogue.Song song) {
		int[] print = mPrints.get(song.md5);
		if (print == null) {
			BelletoMP3DecoderImpl decoder = new BelletoMP3DecoderImpl();
			byte[] pcm = decoder.decodeFile(song.file.getPath(), 0, false);
			pcm = DClientSessionWrapper.resample(pcm, pcm.length, decoder.getSampleRate(), decoder.getChannelsNum(), true);
			DClientSessionWrapper session = new DClientSessionWrapper();
			session.setSessionConfig(CONFIG);
			session.setSessionType(DClientSessionWrapper.SessionType.EXT);
			session.resume(pcm, pcm.length);
			print = words(session.getExtNiceData(0));
			session.release();
			mPrints.put(song.md5, print);
		}
		return print;
	}

	/** Little-endian 32-bit words. */
	private static int[] words(byte[] bytes) {
		int n = bytes == null ? 0 : bytes.length / 4;
		int[] words = new int[n];
		for (int i = 0; i < n; i++) {
			words[i] = (bytes[4 * i] & 0xff) | (bytes[4 * i + 1] & 0xff) << 8 | (bytes[4 * i + 2] & 0xff) << 16
					| (bytes[4 * i + 3] & 0xff) << 24;
		}
		return words;
	}

	private static JSONArray error(String error, int errorcode) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("error", error);
		o.put("errorcode", String.valueOf(errorcode));
		o.put("resume", false);
		return new JSONArray().put(o);
	}

	private static String text(Map<String, byte[]> form, String name) {
		byte[] value = form.get(name);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> parseMultipart(HttpExchange ex) throws IOException {
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			return form;
		}
		byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// With a CRLF in front, the first boundary looks like the others.
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int pos = indexOf(data, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 2 > data.length || data[start] == '-' && data[start + 1] == '-') {
				break;
			}
			int head = indexOf(data, headEnd, start);
			int next = head < 0 ? -1 : indexOf(data, delimiter, head + 4);
			if (next < 0) {
				break;
			}
			String headers = new String(data, start, head - start, StandardCharsets.UTF_8);
			int n = headers.indexOf("name=\"");
			if (n >= 0) {
				String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
				byte[] value = new byte[next - head - 4];
				System.arraycopy(data, head + 4, value, 0, value.length);
				form.put(name, value);
			}
			pos = next;
		}
		return form;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i + pattern.length <= data.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}

// Stand-in music service: images, lyrics, stream, text search, reports, version and download, share and about pages.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Routes each request by its path alone, after first looking up the md5 query parameter in the
 * catalogue. The URL endpoints answer with a plain-text link to the media paths, and those paths
 * send the song's files or a 404. Feedback and error reports are appended to a file that the
 * constructor empties, and reports() reads them back. The version and the reports file are static,
 * so they are shared by every handler. Every exchange is closed in finally, and a JSONException
 * becomes a 500.
 */
public class MusicHandler implements HttpHandler {

	/** Host of the images and streams whose URLs the endpoints hand out. */
	private static final String MEDIA = "http://media.example";
	private static final String SONG_PAGE = "http://music.sample.example/apptest/v2.php/wap/third?fromair=1&md5=";
	private static final String DOWNLOAD = "https://updates.example/data/download.php";
	private static final String OK = "{\"status\":1}";
	private static final int DOWNLOAD_SIZE = 100 * 1024;

	private static volatile String sVersion = "1.1";
	private static File sReports;

	private final Catalogue mCatalogue;
	private final File mShareImage;

	public MusicHandler(Catalogue catalogue, File reports, File shareImage) {
		mCatalogue = catalogue;
		mShareImage = shareImage;
		reports.getParentFile().mkdirs();
		reports.delete();
		sReports = reports;
	}

	/** The newest version getVersion.php announces (the app's own is "1.0"). */
	public static void setVersion(String versionName) {
		sVersion = versionName;
	}

	/** Feedback and lyric-error reports received since the start, one line each: kind, then the sorted key=value params, tab-separated. */
	public static synchronized List<String> reports() throws IOException {
		return sReports.exists() ? Files.readAllLines(sReports.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			Catalogue.Song song = mCatalogue.find(q.get("md5"));
			switch (ex.getRequestURI().getPath()) {
			case "/apptest/v2.php/image/get_album":
				text(ex, song == null ? "" : MEDIA + "/app/image/album?size=" + q.getOrDefault("size", "big") + "&md5=" + song.md5);
				break;
			case "/apptest/v1.php/image/get_artist":
				song = song != null ? song : byArtist(q.get("artistname"));
				text(ex, song == null ? "" : MEDIA + "/app/image/artist?size=" + q.getOrDefault("size", "big") + "&md5=" + song.md5);
				break;
			case "/app/image/album":
				file(ex, song == null ? null : song.image, "image/png");
				break;
			case "/app/image/artist":
				file(ex, song == null ? null : song.artistImage, "image/png");
				break;
			case "/data/getlyrics.php":
			case "/app/music/lyrics":
				file(ex, song == null ? null : song.lrc, "text/plain; charset=utf-8");
				break;
			case "/v4/playurl":
				song = mCatalogue.find(q.get("md5sum"));
				text(ex, song == null ? "error" : MEDIA + "/app/music/stream?md5=" + song.md5);
				break;
			case "/app/music/stream":
				file(ex, song == null ? null : song.file, "audio/mpeg");
				break;
			case "/v4/search/text":
				send(ex, 200, "application/json; charset=utf-8", search(q.getOrDefault("kw", "")));
				break;
			case "/apptest/v2.php/feedback/entire":
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
					q.putAll(params(body));
				} else if (!body.isEmpty()) {
					q.put("body", body);
				}
				report("feedback", q);
				send(ex, 200, "application/json", OK);
				break;
			case "/apptest/v2.php/feedback/error":
				report("error", q);
				send(ex, 200, "application/json", OK);
				break;
			case "/data/getVersion.php":
				send(ex, 200, "application/json", new JSONObject().put("versionName", sVersion)
						.put("versionInfo", "Version " + sVersion + ": faster recognition and fixes.")
						.put("url", DOWNLOAD + "?version=" + sVersion).toString());
				break;
			case "/data/download.php":
				// The download body is 100 KiB of counting bytes, not a real package archive,
				// which as a ZIP file would start with the bytes PK.
				byte[] apk = new byte[DOWNLOAD_SIZE];
				for (int i = 0; i < apk.length; i++) {
					apk[i] = (byte) i;
				}
				send(ex, 200, "application/vnd.android.package-archive", apk);
				break;
			case "/belletoData/get_share_url.php":
				text(ex, song == null ? "" : SONG_PAGE + song.md5);
				break;
			case "/apptest/v2.php/wap/third":
				if (song == null) {
					send(ex, 404, "text/plain", "not found");
				} else {
					html(ex, song.title, song.artist + " - " + song.album);
				}
				break;
			case "/aboutus/index.php":
				html(ex, "SampleApp", "Instantly capture the great music.");
				break;
			case "/aboutus/img/share.jpg":
				file(ex, mShareImage, "image/jpeg");
				break;
			case "/AboutUS/index.html":
				html(ex, "About", "SampleApp listens to the music around you and tells you what it is.");
				break;
			default:
				send(ex, 404, "text/plain", "not found");
			}
		} catch (JSONException e) {
			send(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	private Catalogue.Song byArtist(String artist) {
		for (Catalogue.Song song : mCatalogue.songs()) {
			if (song.artist.equals(artist)) {
				return song;
			}
		}
		return null;
	}

	/** A JSON array of {md5, title, artist, album} for every song whose title, artist or album contains the keyword, ignoring case. */
	private String search(String keyword) throws JSONException {
		String kw = keyword.trim().toLowerCase(Locale.ROOT);
		JSONArray result = new JSONArray();
		for (Catalogue.Song song : mCatalogue.songs()) {
			if (song.title.toLowerCase(Locale.ROOT).contains(kw) || song.artist.toLowerCase(Locale.ROOT).contains(kw)
					|| song.album.toLowerCase(Locale.ROOT).contains(kw)) {
				result.put(new JSONObject().put("md5", song.md5).put("title", song.title)
						.put("artist", song.artist).put("album", song.album));
			}
		}
		return result.toString();
	}

	private static synchronized void report(String kind, Map<String, String> params) throws IOException {
		StringBuilder line = new StringBuilder(kind);
		for (Map.Entry<String, String> e : params.entrySet()) {
			line.append('\t').append(e.getKey()).append('=').append(e.getValue().replace("\n", "\\n").replace("\r", "\\r"));
		}
		Files.write(sReports.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** Decodes a query string or form body into sorted key=value pairs. */
	private static Map<String, String> params(String raw) {
		Map<String, String> map = new TreeMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void html(HttpExchange ex, String title, String body) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>" + body + "</p></body></html>");
	}

	private static void text(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/plain; charset=utf-8", body);
	}

	/** The file with its Content-Length, or 404 when there is none. */
	private static void file(HttpExchange ex, File file, String type) throws IOException {
		if (file == null || !file.isFile()) {
			send(ex, 404, "text/plain", "not found");
		} else {
			send(ex, 200, type, Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

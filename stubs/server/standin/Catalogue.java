// Stand-in catalogue: the songs the stand-in servers know, read from stubs/catalogue/catalogue.json.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads catalogue.json from the given folder once and resolves each entry's file names against
 * that folder. The song list cannot be changed afterwards, and find returns the first song whose
 * md5 matches, or null.
 */
public class Catalogue {

	public static class Song {
		public final String md5;
		public final String title;
		public final String artist;
		public final String album;
		public final File file;
		/** null when the song has no lyrics */
		public final File lrc;
		public final File image;
		public final File artistImage;

		Song(File dir, JSONObject o) throws JSONException {
			md5 = o.getString("md5");
			title = o.getString("title");
			artist = o.getString("artist");
			album = o.getString("album");
			file = new File(dir, o.getString("file"));
			lrc = o.has("lrc") ? new File(dir, o.getString("lrc")) : null;
			image = new File(dir, o.getString("image"));
			artistImage = new File(dir, o.getString("artist_image"));
		}
	}

	private final List<Song> mSongs;

	private Catalogue(List<Song> songs) {
		mSongs = Collections.unmodifiableList(songs);
	}

	public static Catalogue load(File dir) throws IOException {
		String json = new String(Files.readAllBytes(new File(dir, "catalogue.json").toPath()), StandardCharsets.UTF_8);
		List<Song> songs = new ArrayList<Song>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				songs.add(new Song(dir, array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new IOException("bad catalogue.json", e);
		}
		return new Catalogue(songs);
	}

	public List<Song> songs() {
		return mSongs;
	}

	/** The song with this md5, or null. */
	public Song find(String md5) {
		for (Song song : mSongs) {
			if (song.md5.equals(md5)) {
				return song;
			}
		}
		return null;
	}
}

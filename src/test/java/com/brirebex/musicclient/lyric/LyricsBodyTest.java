package com.brirebex.musicclient.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The LRC rules the song screen's lyrics rest on. Only a missing file needs a Context, so none is given. */
public class LyricsBodyTest {

	@Test
	public void timeTagsSeveralTagsAndOffset() throws Exception {
		LyricsBody body = LyricsBody.getLyric(null, lrc("[ti:Title]\n[ar:Artist]\n[offset:500]\n"
				+ "[00:10.2]second\r\n[00:03][00:12.005]first\n\nno tag here\n[0x:10]broken\n[00:00.20]zero\n[01:00.00]\n"));
		assertNotNull(body);
		// offset 500 moves every time earlier, not below 0: zero 0, first 2500, second 9700, first 11505, (blank) 59500
		assertEquals(5, body.getSentenceCnt());
		String[] texts = { "zero", "first", "second", "first", "" };
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], body.getSentenceText(i));
		}
		int[][] at = { { 0, 0 }, { 2499, 0 }, { 2500, 1 }, { 9699, 1 }, { 9700, 2 }, { 11504, 2 }, { 11505, 3 }, { 59500, 4 } };
		for (int[] a : at) {
			assertEquals("at " + a[0], a[1], body.getCurrentIndex(a[0]));
		}
		assertEquals(-1, LyricsBody.getLyric(null, lrc("[00:01.5]late")).getCurrentIndex(1499));
		try {
			LyricsBody.getLastLrcErrorMsg();
			fail("a good file leaves no error");
		} catch (LrcFileNotFoundException e) {
			// the view then shows its own not-found text
		}
	}

	@Test
	public void emptyAndMalformedFilesGiveNoLyricsAndAReason() throws Exception {
		for (String content : new String[] { "", " \n\r\n", "[ti:Only a header]\n[ar:Someone]\nplain words [00:01.00]\n[00:aa]y\n" }) {
			assertNull(content, LyricsBody.getLyric(null, lrc(content)));
			assertNotNull(LyricsBody.getLastLrcErrorMsg());
		}
	}

	private static String lrc(String content) throws Exception {
		File file = File.createTempFile("lyric", ".lrc");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}
}

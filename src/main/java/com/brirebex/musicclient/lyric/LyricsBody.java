package com.brirebex.musicclient.lyric;

import android.content.Context;

import com.brirebex.musicclient.lite.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LRC歌词解析：按时间排序的歌词句子，供ScrollLrcView显示和按播放时间定位
 */
public class LyricsBody {
	/** [mm:ss], [mm:ss.x], [mm:ss.xx], [mm:ss.xxx] (a colon before the fraction also occurs). */
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
	private static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]",
			Pattern.CASE_INSENSITIVE);

	/** Message of the last failed getLyric, null after a success. */
	private static String mLastErrorMsg;

	private List<Sentence> mSentences = new ArrayList<Sentence>();

	/**
	 * Parses the LRC file at path; null when it is missing, unreadable, empty or has no timed line,
	 * with the reason kept for getLastLrcErrorMsg.
	 */
	public static LyricsBody getLyric(Context context, String path) {
		try {
			LyricsBody body = new LyricsBody(decode(readFile(context, path)));
			mLastErrorMsg = null;
			return body;
		} catch (LrcFileNotFoundException e) {
			mLastErrorMsg = e.getMessage();
		} catch (LrcFileIOException e) {
			mLastErrorMsg = e.getMessage();
		} catch (LrcFileUnsupportedEncodingException e) {
			mLastErrorMsg = e.getMessage();
		} catch (LrcFileInvalidFormatException e) {
			mLastErrorMsg = e.getMessage();
		}
		return null;
	}

	/**
	 * Throws when no failure was recorded; the view then shows its own not-found text.
	 */
	public static String getLastLrcErrorMsg() throws LrcFileNotFoundException {
		if (mLastErrorMsg == null) {
			throw new LrcFileNotFoundException("no lyric error recorded");
		}
		return mLastErrorMsg;
	}

	private static byte[] readFile(Context context, String path) throws LrcFileNotFoundException,
			LrcFileIOException {
		File file = new File(path);
		if (!file.isFile()) {
			throw new LrcFileNotFoundException(context.getString(R.string.lrc_not_found));
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new LrcFileIOException("Could not read the lyrics");
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A byte order mark decides; otherwise strict UTF-8, and GBK for older Chinese files.
	 */
	private static String decode(byte[] data) throws LrcFileUnsupportedEncodingException {
		int n = data.length;
		if (n >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
			return new String(data, 3, n - 3, StandardCharsets.UTF_8);
		}
		if (n >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
			return new String(data, 2, n - 2, StandardCharsets.UTF_16LE);
		}
		if (n >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
			return new String(data, 2, n - 2, StandardCharsets.UTF_16BE);
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			// not UTF-8, try GBK below
		}
		try {
			return new String(data, "GBK");
		} catch (UnsupportedEncodingException e) {
			throw new LrcFileUnsupportedEncodingException("Unsupported lyric encoding");
		}
	}

	/**
	 * Each leading time tag of a line gives one sentence with the line's text; header tags
	 * ([ti:], [ar:], [al:], [by:]) and lines without a leading time tag are skipped; [offset:]
	 * moves every time earlier by its milliseconds.
	 */
	private LyricsBody(String content) throws LrcFileInvalidFormatException {
		if (content.trim().length() == 0) {
			throw new LrcFileInvalidFormatException("The lyric file is empty");
		}
		long offset = 0;
		for (String line : content.split("\r\n|\r|\n")) {
			line = line.trim();
			Matcher m = TIME_TAG.matcher(line);
			List<Long> times = new ArrayList<Long>();
			int end = 0;
			while (m.find(end) && m.start() == end) {
				times.add(toMillis(m));
				end = m.end();
			}
			if (times.isEmpty()) {
				Matcher o = OFFSET_TAG.matcher(line);
				if (o.matches()) {
					offset = Long.parseLong(o.group(1));
				}
				continue;
			}
			String text = line.substring(end).trim();
			for (long time : times) {
				mSentences.add(new Sentence(time, text));
			}
		}
		if (mSentences.isEmpty()) {
			throw new LrcFileInvalidFormatException("No timed lyrics in the file");
		}
		for (Sentence sentence : mSentences) {
			sentence.mTime = Math.max(0, sentence.mTime - offset);
		}
		// Stable sort: lines with the same time keep their file order.
		Collections.sort(mSentences, new Comparator<Sentence>() {
			@Override
			public int compare(Sentence a, Sentence b) {
				return Long.compare(a.mTime, b.mTime);
			}
		});
	}

	private static long toMillis(Matcher m) {
		long millis = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000;
		String fraction = m.group(3);
		if (fraction != null) {
			// "5" is 500 ms, "05" is 50 ms, "005" is 5 ms.
			millis += Long.parseLong(fraction) * (long) Math.pow(10, 3 - fraction.length());
		}
		return millis;
	}

	public int getSentenceCnt() {
		return mSentences.size();
	}

	public String getSentenceText(int index) {
		return mSentences.get(index).mText;
	}

	/**
	 * Index of the sentence shown at this play time: the last one starting at or before it, -1
	 * before the first.
	 */
	public int getCurrentIndex(int millisecond) {
		int index = -1;
		for (int i = 0; i < mSentences.size(); i++) {
			if (mSentences.get(i).mTime > millisecond) {
				break;
			}
			index = i;
		}
		return index;
	}

	private static class Sentence {
		long mTime;
		final String mText;

		Sentence(long time, String text) {
			mTime = time;
			mText = text;
		}
	}
}

package com.brirebex.musicclient.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.belleto.sdk.utils.BelletoMusicTrack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Small static helpers shared by the screens: sizes, toasts, locale, files and reply parsing.
 */
public class MRadarUtil {
	private static final String TAG = "MRadarUtil";

	public static int dip2px(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 屏幕宽度(px) */
	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 屏幕高度(px) */
	public static int getHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** Also called from share callbacks off the main thread, so the toast is posted to the main looper. */
	public static void show(final Context context, final int resId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	private static Locale getLocale(Context context) {
		return context.getResources().getConfiguration().locale;
	}

	/** 是否中文环境 */
	public static boolean isCH(Context context) {
		return "zh".equals(getLocale(context).getLanguage());
	}

	public static String getCountry(Context context) {
		return getLocale(context).getCountry();
	}

	/**
	 * @return the share of the maximum heap in use, from 0 to 1
	 */
	public static float getMemoryState(Context context) {
		Runtime runtime = Runtime.getRuntime();
		return (float) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
	}

	public static void setTvBold(TextView tv) {
		tv.getPaint().setFakeBoldText(true);
	}

	/**
	 * @return the file's bytes, or null when it is missing or unreadable
	 */
	public static byte[] getDataFromFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		byte[] data = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0) {
						return null;
					}
					read += n;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Logger.e(TAG, "getDataFromFile " + e);
			return null;
		}
		return data;
	}

	/**
	 * Writes data to path, creating the missing folders.
	 */
	public static boolean saveFile(String path, byte[] data) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Logger.e(TAG, "saveFile " + e);
			return false;
		}
	}

	/**
	 * Saves the bitmap as PNG under the image folder.
	 * 
	 * @return the file path, or null when it could not be written
	 */
	public static String saveBmp(String name, Bitmap bitmap) {
		File file = new File(CommonDefine.SD_CARD_BELLETO_IMAGE + name);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return file.getPath();
		} catch (IOException e) {
			Logger.e(TAG, "saveBmp " + e);
			return null;
		}
	}

	/**
	 * Reads a report reply: success is a JSON object whose status is 1.
	 */
	public static boolean isSuccess(String response) {
		try {
			return new JSONObject(response).optInt("status") == 1;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parses the text-search reply, a JSON array of {"md5","title","artist","album"} objects.
	 * 
	 * @return the tracks; empty when there are none or the reply is not such an array
	 */
	public static List<BelletoMusicTrack> getTrackList(String response) {
		List<BelletoMusicTrack> list = new ArrayList<BelletoMusicTrack>();
		try {
			JSONArray array = new JSONArray(response);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				BelletoMusicTrack track = new BelletoMusicTrack();
				track.setMd5(obj.getString("md5"));
				track.setName(obj.optString("title"));
				track.setArtist(obj.optString("artist"));
				track.setAlbum(obj.optString("album"));
				list.add(track);
			}
		} catch (Exception e) {
			Logger.e(TAG, "getTrackList " + e);
			list.clear();
		}
		return list;
	}

	/**
	 * The album's main colour: the average of the pixels in the most common of twelve hue
	 * ranges, leaving out grey, dark and transparent pixels.
	 * 
	 * @return the colour, or 0 when the bitmap is null or has no such pixels
	 */
	public static int getMainColor(Bitmap bitmap) {
		if (bitmap == null) {
			return 0;
		}
		Bitmap small = Bitmap.createScaledBitmap(bitmap, 32, 32, false);
		int[] counts = new int[12];
		long[][] sums = new long[12][3];
		float[] hsv = new float[3];
		for (int y = 0; y < small.getHeight(); y++) {
			for (int x = 0; x < small.getWidth(); x++) {
				int c = small.getPixel(x, y);
				Color.colorToHSV(c, hsv);
				if (Color.alpha(c) < 128 || hsv[1] < 0.25f || hsv[2] < 0.25f) {
					continue;
				}
				int h = (int) (hsv[0] / 30) % 12;
				counts[h]++;
				sums[h][0] += Color.red(c);
				sums[h][1] += Color.green(c);
				sums[h][2] += Color.blue(c);
			}
		}
		int best = 0;
		for (int i = 1; i < counts.length; i++) {
			if (counts[i] > counts[best]) {
				best = i;
			}
		}
		int n = counts[best];
		if (n == 0) {
			return 0;
		}
		return Color.rgb((int) (sums[best][0] / n), (int) (sums[best][1] / n), (int) (sums[best][2] / n));
	}
}

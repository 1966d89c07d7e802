// Stand-in for the outside ShareSDK: a platform writes each share to the local outbox and reports off the main thread.
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public abstract class Platform {

	private static final String TAG = "ShareSDK";

	private static final int ACTION_SHARE = 9;

	private final Context mContext;

	private final String mName;

	private volatile PlatformActionListener mListener;

	/** The values a share carries; each platform reads the ones it uses. */
	public static class ShareParams {
		public String text, title, titleUrl, url, musicUrl, imagePath, imageUrl, comment, site, siteUrl, extInfo;
		public Bitmap imageData;
		public int shareType;

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}
	}

	protected Platform(Context context, String name) {
		mContext = context;
		mName = name;
	}

	/** What a share lacks for this platform, or null when it carries all the platform needs. */
	protected abstract String missing(ShareParams sp);

	protected static boolean has(String value) {
		return !TextUtils.isEmpty(value);
	}

	protected static boolean isImageFile(String path) {
		return has(path) && new File(path).isFile();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public void SSOSetting(boolean disable) {
		Log.d(TAG, mName + " SSOSetting " + disable);
	}

	/**
	 * Delivers to the outbox on a new thread, then tells the listener set at that time: onComplete, or
	 * onError when the params lack what the platform needs or the outbox cannot be written.
	 */
	public void share(ShareParams sp) {
		final String line = ShareSDK.outboxLine(mName, "text", sp.text, "title", sp.title, "titleUrl", sp.titleUrl,
				"url", sp.url, "musicUrl", sp.musicUrl, "imagePath", sp.imagePath, "imageUrl", sp.imageUrl,
				"imageData", sp.imageData == null ? null : "bitmap " + sp.imageData.getWidth() + "x" + sp.imageData.getHeight(),
				"comment", sp.comment, "site", sp.site, "siteUrl", sp.siteUrl, "extInfo", sp.extInfo,
				"shareType", sp.shareType == 0 ? null : sp.shareType);
		final String missing = missing(sp);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Throwable error = missing == null ? null : new IllegalArgumentException(mName + " share needs " + missing);
				try {
					ShareSDK.deliver(mContext, line);
				} catch (Exception e) {
					error = e;
				}
				PlatformActionListener listener = mListener;
				Log.i(TAG, mName + " share " + (error == null ? "complete" : "error: " + error.getMessage()));
				if (listener == null) {
					return;
				}
				if (error == null) {
					listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				} else {
					listener.onError(Platform.this, ACTION_SHARE, error);
				}
			}
		}, "ShareSDK-" + mName).start();
	}
}

// Stand-in for the outside ShareSDK: shares go to a local outbox file and the log, never to a network.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ShareSDK {

	private static final String TAG = "ShareSDK";

	public static void initSDK(Context context) {
		Log.d(TAG, "initSDK");
	}

	/** A new platform object for one of the NAME constants, or null for a name it does not know. */
	public static Platform getPlatform(Context context, String name) {
		switch (name) {
		case SinaWeibo.NAME: return new SinaWeibo(context);
		case Twitter.NAME: return new Twitter(context);
		case Instagram.NAME: return new Instagram(context);
		case QZone.NAME: return new QZone(context);
		case Wechat.NAME: return new Wechat(context);
		case WechatMoments.NAME: return new WechatMoments(context);
		default: return null;
		}
	}

	/** The outbox: one line per share, "NAME" then a tab and "key=value" for each value set. */
	public static File getOutboxFile(Context context) {
		return new File(context.getFilesDir(), "share_outbox.txt");
	}

	/** Builds an outbox line from the platform name and key, value pairs; null values are left out. */
	public static String outboxLine(String name, Object... keysAndValues) {
		StringBuilder sb = new StringBuilder(name);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) {
				sb.append('\t').append(keysAndValues[i]).append('=').append(String.valueOf(keysAndValues[i + 1])
						.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"));
			}
		}
		return sb.toString();
	}

	/** Appends a line to the outbox and logs it. */
	public static synchronized void deliver(Context context, String line) throws IOException {
		Log.i(TAG, "outbox: " + line);
		try (OutputStream out = new FileOutputStream(getOutboxFile(context), true)) {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}
}

// Stand-in for the outside ShareSDK WeChat chat platform: web page (type 4) and music (type 5) shares.
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	public static class ShareParams extends Platform.ShareParams {
	}

	public Wechat(Context context) {
		super(context, NAME);
	}

	@Override
	protected String missing(Platform.ShareParams sp) {
		return missingForType(sp);
	}

	/** Type 4, a web page, needs a title and url; type 5, music, a title and musicUrl; others are not sent. */
	public static String missingForType(Platform.ShareParams sp) {
		switch (sp.shareType) {
		case 4: return has(sp.title) && has(sp.url) ? null : "title and url";
		case 5: return has(sp.title) && has(sp.musicUrl) ? null : "title and musicUrl";
		default: return "shareType 4 or 5";
		}
	}
}

// Stand-in for the outside ShareSDK QZone platform: a link share needs a title, its link, and text or an image URL.
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

	public static final String NAME = "QZone";

	public static class ShareParams extends Platform.ShareParams {
	}

	public QZone(Context context) {
		super(context, NAME);
	}

	@Override
	protected String missing(Platform.ShareParams sp) {
		if (!has(sp.title) || !has(sp.titleUrl)) {
			return "title and titleUrl";
		}
		return has(sp.text) || has(sp.imageUrl) ? null : "text or imageUrl";
	}
}

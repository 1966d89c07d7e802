// Stand-in for the outside ShareSDK Weibo platform: a post needs its text; an image is optional.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

	public static final String NAME = "SinaWeibo";

	public static class ShareParams extends Platform.ShareParams {
	}

	public SinaWeibo(Context context) {
		super(context, NAME);
	}

	@Override
	protected String missing(Platform.ShareParams sp) {
		return has(sp.text) ? null : "text";
	}
}

// Stand-in for the outside ShareSDK Twitter platform: a tweet needs text or an image file.
package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {

	public static final String NAME = "Twitter";

	public Twitter(Context context) {
		super(context, NAME);
	}

	@Override
	protected String missing(Platform.ShareParams sp) {
		return has(sp.text) || isImageFile(sp.imagePath) ? null : "text or an image file";
	}
}

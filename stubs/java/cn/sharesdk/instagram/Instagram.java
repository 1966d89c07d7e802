// Stand-in for the outside ShareSDK Instagram platform: a post needs an image file.
package cn.sharesdk.instagram;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Instagram extends Platform {

	public static final String NAME = "Instagram";

	public Instagram(Context context) {
		super(context, NAME);
	}

	@Override
	protected String missing(Platform.ShareParams sp) {
		return isImageFile(sp.imagePath) ? null : "an image file";
	}
}

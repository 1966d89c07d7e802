// Stand-in for the outside ShareSDK: the authorize page customiser; this stand-in shows no authorize page.
package cn.sharesdk.framework.authorize;

import android.util.Log;

public class AuthorizeAdapter {

	private static final String TAG = "ShareSDK";

	public void hideShareSDKLogo() {
		Log.d(TAG, "hideShareSDKLogo");
	}

	public void disablePopUpAnimation() {
		Log.d(TAG, "disablePopUpAnimation");
	}
}

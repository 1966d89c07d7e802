/*
 * Authorization adapter that hides the SDK logo and disables pop-up animation.
 */
package com.brirebex.musicclient.lite;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class ActivityAuth extends AuthorizeAdapter {
	
	public void onCreate() {
		hideShareSDKLogo();
		disablePopUpAnimation();
	}
}

// Stand-in for the outside Facebook SDK share dialog: present writes the share to the local outbox.
package com.facebook.widget;

import android.app.Activity;
import android.os.Bundle;

import cn.sharesdk.framework.ShareSDK;

public class FacebookDialog {

	private final Activity mActivity;

	private final String mLine;

	/** Told the dialog's result by UiLifecycleHelper.onActivityResult. */
	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	/** A presented share whose result comes back through onActivityResult. */
	public static class PendingCall {
	}

	public static class ShareDialogBuilder {

		private final Activity mActivity;

		private String mLink, mName, mDescription, mPicture;

		public ShareDialogBuilder(Activity activity) {
			mActivity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			mLink = link;
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			mName = name;
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			mDescription = description;
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			mPicture = picture;
			return this;
		}

		/** A link share needs its link; without one there is no dialog to build. */
		public FacebookDialog build() {
			if (mLink == null || mLink.isEmpty()) {
				throw new IllegalStateException("Facebook share needs a link");
			}
			return new FacebookDialog(mActivity, ShareSDK.outboxLine("Facebook", "link", mLink, "name", mName,
					"description", mDescription, "picture", mPicture));
		}
	}

	private FacebookDialog(Activity activity, String line) {
		mActivity = activity;
		mLine = line;
	}

	public PendingCall present() {
		try {
			ShareSDK.deliver(mActivity, mLine);
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Facebook share not written", e);
		}
		return new PendingCall();
	}
}

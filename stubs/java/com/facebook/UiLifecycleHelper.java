// Stand-in for the outside Facebook SDK lifecycle helper: keeps the pending share dialog call and reports its result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private volatile FacebookDialog.PendingCall mPendingCall;

	/** The stand-in keeps no login session, so the status callback is not used. */
	public UiLifecycleHelper(Activity activity, Object statusCallback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		mPendingCall = pendingCall;
	}

	/**
	 * Reports the tracked dialog call once: RESULT_OK completes it, any other result is an error.
	 * Without a tracked call there is nothing to report.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		FacebookDialog.PendingCall call = mPendingCall;
		if (call == null) {
			return;
		}
		mPendingCall = null;
		Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
		if (resultCode == Activity.RESULT_OK) {
			callback.onComplete(call, extras);
		} else {
			callback.onError(call, new Exception("Facebook share dialog ended with result " + resultCode), extras);
		}
	}
}

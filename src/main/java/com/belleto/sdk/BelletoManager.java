/*
 * Drives recognition for the caller. Streamed audio goes to a BelletoSearchRecognizer run on a
 * single-thread executor. A file or PCM buffer goes to a BelletoTagRecognizer. The manager is
 * itself the BelletoListener of both, and wraps each callback in a Message for a Handler that
 * forwards it to the listener in the config. startRecognize must come before doRecognize and
 * stopRecognize, which only act on an existing search recognizer.
 */
package com.belleto.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belleto.sdk.utils.BelletoMusicTrack;
import com.belleto.sdk.utils.BelletoSdk;
import com.belleto.sdk.utils.BelletoUtils;
import com.belleto.sdk.utils.GetIpAddress;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 主要接口类
 */
public class BelletoManager implements BelletoListener {
	private static final String TAG = "MRadarSdkManager";

	private final int RECORD_FINISH = 1001;
	private final int RECORD_END = 1002;
	private final int RECORD_ERROR = 1003;

	private ExecutorService mPool;
	private Future<?> mFuture;

	private BelletoSearchRecognizer mBelletoSearchRecognizer;
	private BelletoTagRecognizer mBelletoTagRecognizer;
	private BelletoConfig mBelletoConfig;

	/**
	 * Writes the shared static BelletoSdk.IP_DEFAULT. When BelletoSdk.IsHasIp is false, it also
	 * launches a GetIpAddress task, and startRecognize repeats that check.
	 */
	public BelletoManager(BelletoConfig belletoConfig) {
		mPool = Executors.newSingleThreadExecutor();
		BelletoSdk.IP_DEFAULT = BelletoUtils.getIp(belletoConfig.context);
		if(!BelletoSdk.IsHasIp) {
			GetIpAddress ipAddressTask = new GetIpAddress(belletoConfig.context);
			ipAddressTask.execute();
		}
		mBelletoConfig = belletoConfig;
	}

	/**
	 * 开始识别
	 */
	public boolean startRecognize() {
		// Fails without a network or without appSecret, which BelletoRecognizer needs to decode
		// the ekey in the start reply.
		boolean result = false;
		if (!BelletoUtils.isNetworkEnable(mBelletoConfig.context)
				|| (mBelletoConfig.appSecret == null || TextUtils
						.isEmpty(mBelletoConfig.appSecret))) {
			return result;
		}

		// A running session is asked to cancel first. Future.cancel(false) drops the task if it is
		// still queued but does not interrupt it once started, so a started task ends only through
		// reqCancel.
		if (mBelletoSearchRecognizer != null) {
			mBelletoSearchRecognizer.reqCancel();
			mBelletoSearchRecognizer = null;
			mFuture.cancel(false);
		}

		mBelletoSearchRecognizer = new BelletoSearchRecognizer(mBelletoConfig, this);
		// With one worker thread, the new recognizer runs only after any earlier task has
		// returned.
		mFuture = mPool.submit(mBelletoSearchRecognizer);
		if(!BelletoSdk.IsHasIp) {
			GetIpAddress ipAddressTask = new GetIpAddress(mBelletoConfig.context);
			ipAddressTask.execute();
		}
		result = true;
		return result;
	}

	/**
	 * 送需要识别的数据
	 */
	public boolean doRecognize(byte[] buffer) {
		// Returns false when no session was started, otherwise whatever addBuffer reports.
		boolean result = false;
		if (mBelletoSearchRecognizer != null) {
			result = mBelletoSearchRecognizer.addBuffer(buffer);
		}
		return result;
	}

	/**
	 * 停止识别
	 */
	public void stopRecognize() {
		if (mBelletoSearchRecognizer != null) {
			mBelletoSearchRecognizer.reqStop();
		}
	}

	/**
	 * 取消识别
	 */
	public void cancel() {
		// The search recognizer is cancelled but kept, so doRecognize still forwards buffers to it
		// afterwards.
		if (mBelletoSearchRecognizer != null) {
			mBelletoSearchRecognizer.reqCancel();
		}
		if (mBelletoTagRecognizer != null) {
			mBelletoTagRecognizer.reqCancel();
			mBelletoTagRecognizer = null;
		}
		if (mBelletoTagRecognizer != null) {
			mBelletoTagRecognizer.reqCancel();
			mBelletoTagRecognizer = null;
		}
	}

	/**
	 * 识别文件
	 * 
	 * @param mp3Path
	 *            MP3文件
	 */
	public void recognize_mp3(String mp3Path) {
		// Any file or PCM recognition already in progress is cancelled and replaced, so only one
		// tag recognizer is live.
		if (mBelletoTagRecognizer != null) {
			mBelletoTagRecognizer.reqCancel();
			mBelletoTagRecognizer = null;
		}
		mBelletoTagRecognizer = new BelletoTagRecognizer(mBelletoConfig, this);
		mBelletoTagRecognizer.recognize(mp3Path);
	}

	/**
	 * 识别PCM数据
	 */
	public void recognize_pcm(byte[] buffer, int len, boolean isFeature) {
		if (mBelletoTagRecognizer != null) {
			mBelletoTagRecognizer.reqCancel();
			mBelletoTagRecognizer = null;
		}
		mBelletoTagRecognizer = new BelletoTagRecognizer(mBelletoConfig, this);
		mBelletoTagRecognizer.recognize(buffer, len, isFeature);
	}

	@Override
	public void onRecognizeSuccess(BelletoMusicTrack[] musicTracks,
			String belletoJson) {
		// The tracks travel in msg.obj and the raw JSON in the bundle under "result", which
		// handleMessage reads back by that key.
		Message msg = new Message();
		msg.obj = musicTracks;
		Bundle bundle = new Bundle();
		bundle.putString("result", belletoJson);
		msg.setData(bundle);
		msg.what = RECORD_FINISH;
		handler.sendMessage(msg);
	}

	@Override
	public void onRecognizeFail(int error, String errorID) {
		Message msg = new Message();
		msg.obj = errorID;
		msg.arg1 = error;
		msg.what = RECORD_ERROR;
		handler.sendMessage(msg);
	}

	@Override
	public void onRecognizeEnd() {
		handler.sendEmptyMessage(RECORD_END);
	}

	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that built
	 * the manager, and listener callbacks run on that thread. Messages are dropped silently when
	 * config.listener is null.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (mBelletoConfig.listener != null) {
				switch (msg.what) {
				case RECORD_FINISH:
					BelletoMusicTrack[] musicTracks = (BelletoMusicTrack[]) msg.obj;
					String belletoJson = msg.getData().getString("result");
					mBelletoConfig.listener.onRecognizeSuccess(musicTracks, belletoJson);
					break;
				case RECORD_END:
					mBelletoConfig.listener.onRecognizeEnd();
					break;
				case RECORD_ERROR:
					int errorcode = msg.arg1;
					String errorId = msg.obj.toString();
					mBelletoConfig.listener.onRecognizeFail(errorcode, errorId);
					break;

				default:
					break;
				}
			}
		}
	};
}

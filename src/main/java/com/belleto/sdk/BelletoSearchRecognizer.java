/*
 * Runs a streaming recognition session on its own thread: callers push audio chunks through
 * addBuffer, and run feeds them one at a time into the recognizer's native client, sending a
 * request each time the buffered audio passes a threshold derived from retry. The loop ends when a
 * result is processed, on reqCancel, or after reqStop drains the queue and asks for a final
 * result. In every case the listener gets onRecognizeEnd and the recognizer is released. The
 * cancel, stop and result flags are volatile because they are set or read across threads.
 */
package com.belleto.sdk;

import com.belleto.sdk.utils.BelletoSdk;
import com.belleto.sdk.utils.BelletoUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BelletoSearchRecognizer extends Thread {

	private BelletoListener listener;
	private BelletoRecognizer mBelletoRecognizer;

	private volatile boolean cancel;

	/** 强制停止识别 */
	private volatile boolean stop;

	private volatile boolean isHasResult;

	private final String TAG = "BelletoSearchRecognizer";
	final int ONESEC = 16;

	/**
	 * Cleared once the server answers RESULT_NORESUME; after that resume_recognize does nothing
	 * and run spins until reqStop or reqCancel.
	 */
	private boolean resume = true;

	private BlockingQueue<byte[]> cmdQueue = new LinkedBlockingQueue<byte[]>();

	public BelletoSearchRecognizer(BelletoConfig config, BelletoListener listener) {
		super();
		this.listener = listener;

		mBelletoRecognizer = new BelletoRecognizer(config);
		mBelletoRecognizer.setUrl(BelletoUtils.getRecordHttp(
				BelletoSdk.IP_DEFAULT, BelletoSdk.IP_FUNCTION2) + config.appkey
				+ "&partner=" + BelletoSdk.SEARCH_PARTNER);

	}

	/** 取消识别 */
	public void reqCancel() {
		this.cancel = true;
	}

	/** 强制停止识别 */
	public void reqStop() {
		this.stop = true;
	}

	public boolean addBuffer(byte[] buffer) {

		// The buffer is still queued after a result exists; the false return tells the producer to
		// stop feeding.
		return cmdQueue.add(buffer) && !isHasResult;

	}

	/** 停止录音获取结果 */
	public void stop_recognize() {
		byte[] buffer;
		while ((buffer = cmdQueue.poll()) != null) {
			mBelletoRecognizer.getmDClient().resume(buffer, buffer.length);
		}
		mBelletoRecognizer.stop();
		mBelletoRecognizer.processResult(listener, cancel);
		isHasResult = true;

	}

	/** 中间过程结果判断 */
	private void resume_recognize() {

		if (resume) {

			int len;

			if (cmdQueue.size() > 0) {
				byte[] buffer = cmdQueue.poll();
				mBelletoRecognizer.getmDClient().resume(buffer, buffer.length);
			}

			len = mBelletoRecognizer.getmDClient().getAllWavDataLen();

			// Example: retry 1000 gives a threshold of 1000 * 16 = 16000, so a request goes out
			// only once getAllWavDataLen exceeds 16000.
			int cha = len - mBelletoRecognizer.getParam().retry * ONESEC;
			
			// 满足识别时长发请求
			if (cha > 0) {

				switch (mBelletoRecognizer.resume(null)) {
				case BelletoRecognizer.RESULT_SUCCESS:
					mBelletoRecognizer.processResult(listener, cancel);
					isHasResult = true;
					break;
				case BelletoRecognizer.RESULT_NORESUME:
					resume = false;
					break;
				default:
					break;
				}

			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

	public void run() {
		super.run();

		if (mBelletoRecognizer.start()) {
			mBelletoRecognizer.getmDClient().setSessionConfig(
					mBelletoRecognizer.getParam().config);
			while (!cancel && !isHasResult) {
				if (stop) {
					stop_recognize();
				} else {
					resume_recognize();
				}
			}
		} else {
			mBelletoRecognizer.processResult(listener, cancel);
		}

		if (null != listener) {
			listener.onRecognizeEnd();
		}
		mBelletoRecognizer.release(false);

	}

}

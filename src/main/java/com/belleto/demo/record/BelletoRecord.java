package com.belleto.demo.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

/**
 * 录音：8000Hz，单声道，16bit。在线程池中运行，录音数据通过 BelletoRecordListener 在主线程返回
 */
public class BelletoRecord implements Runnable {

	private static final String TAG = "BelletoRecord";

	private static final int SAMPLE_RATE = 8000;

	/** 每毫秒的录音字节数 */
	private static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;

	/** 录音初始化或读取失败 */
	private static final int ERROR_RECORD = 4004;

	private BelletoRecordListener mListener;

	/** The listeners update the UI, so every callback is delivered on the main thread, in order. */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private volatile boolean isStop;
	private volatile boolean isCancel;
	/** onRecordEnd has been delivered (main thread only) */
	private boolean isEnded;

	/** 录音时长，单位：ms，从 setDuration 时算起；0 为不限时长 */
	private volatile long mDuration;
	private volatile long mDurationStart;

	/** 已录音的总字节数 */
	private volatile long mLength;

	public BelletoRecord(BelletoRecordListener listener) {
		mListener = listener;
	}

	public void setDuration(long duration) {
		mDurationStart = mLength;
		mDuration = duration;
	}

	/**
	 * 停止录音，回调 onRecordEnd. Recording ends at once, as AudioRecord.stop() ends a blocked read:
	 * onRecordEnd comes right after the audio already delivered, ahead of what the stop brings next.
	 */
	public void reqStop() {
		isStop = true;
		postEnd();
	}

	/** 取消录音，不回调 onRecordEnd */
	public void reqCancel() {
		isCancel = true;
	}

	@Override
	public void run() {
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					bufferSize * 2);
			if (bufferSize <= 0 || record.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("AudioRecord init fail");
			}
			record.startRecording();
		} catch (Exception e) {
			if (record != null) {
				record.release();
			}
			postError("record init fail");
			return;
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onRecordStart();
			}
		});
		boolean error = false;
		byte[] buffer = new byte[bufferSize];
		while (!isStop && !isCancel) {
			int size = record.read(buffer, 0, buffer.length);
			if (size < 0) {
				error = true;
				break;
			}
			if (size == 0) {
				continue;
			}
			mLength += size;
			// 每次回调新的数组，接收方可以直接保存
			final byte[] data = Arrays.copyOf(buffer, size);
			final long length = mLength;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Nothing is delivered after a cancel or the end, not even audio read just before it.
					if (!isCancel && !isEnded) {
						mListener.onRecording(data, length);
					}
				}
			});
			if (mDuration > 0 && (mLength - mDurationStart) / BYTES_PER_MS >= mDuration) {
				break;
			}
		}
		record.stop();
		record.release();

		if (error) {
			postError("record read fail");
		} else if (!isCancel) {
			postEnd();
		}
	}

	private void postEnd() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isCancel && !isEnded) {
					isEnded = true;
					mListener.onRecordEnd();
				}
			}
		});
	}

	private void postError(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onRecordError(ERROR_RECORD, msg);
			}
		});
	}
}

/*
 * Drives loading and scrolling of one track's lyrics in a ScrollLrcView. setTrack submits a
 * LoadLrcTask, and mHandler handles that task's result message. The handler loads the file into
 * the view, tells the LyricLoadObserver the outcome and, when auto scrolling was requested, starts
 * AutoRefreshLrcTask to post a position every second. Two flags gate scrolling: mLrcReady says the
 * view parsed lyrics, and mScrollLrcReady says update() has run since. While the second flag is
 * false, a refresh first posts an update message.
 */
package com.brirebex.musicclient.lyric;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.brirebex.musicclient.common.CommonDefine;
import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.lite.AppMRadar;

import java.util.concurrent.Future;

public class LyricManager {
	public static final int UPDATE_LRC = 1;
	public static final int UPDATE_LRC_AUTO = 2;
	public static final int LOAD_LRC_FROM_FILE = 3;
	public static final int LOAD_LRC_FROM_NONE = 4;
	private boolean mLrcReady = false;
	private boolean mScrollLrcReady = false;

	private String mLyricFile;
	private ScrollLrcView mScrollLrcView;
	private Music mTrack;
	private LyricLoadObserver mObserver;
	private Future<?> mLrcFuture;
	private LoadLrcTask mLoadLrcTask;
	private Future<?> mScrollLrcFuture;
	/**
	 * Caller's start position in milliseconds, used with mCreateTime only as the base of the auto
	 * scroll position.
	 */
	private long mStartTime;
	private long mCreateTime = System.currentTimeMillis();
	private boolean mIsAutoScrollLrc = false;

	public LyricManager(long startTime, ScrollLrcView scrollLrcView,
			LyricLoadObserver observer, boolean isAutoScrollLrc) {
		mStartTime = startTime;
		mScrollLrcView = scrollLrcView;
		mObserver = observer;
		mIsAutoScrollLrc = isAutoScrollLrc;
	}
	
	public Handler getHandler(){
		return mHandler;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread creating this object, so that
	 * thread must have one, and every message is handled there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case UPDATE_LRC:
				if (mScrollLrcView != null) {
					mScrollLrcView.update();
					mScrollLrcReady = true;
				}
				// The long literal picks the public long overload, which scrolls to position 0.
				refreshLrc(0L);
				break;
			case UPDATE_LRC_AUTO:
				if (mScrollLrcView != null) {
					mScrollLrcView.update();
					mScrollLrcReady = true;
				}
				refreshLrc(msg.arg1);
				break;
			case LOAD_LRC_FROM_FILE:
				// reLoadLrc clears mScrollLrcReady, so when a track is set, updateLrc next hands
				// the file to setupLyrics.
				boolean isHasLrc = reLoadLrc();
				updateLrc();
				if (mObserver != null) {
					if (isHasLrc) {
						Logger.i("sssss", "加载成功，有歌词");
						mObserver.onLoadSucc();
					} else {
						Logger.i("sssss", "加载成功，无歌词");
						mObserver.onLoadFail();
					}
				}
				// The auto refresh thread starts only when lyrics loaded and auto scrolling was
				// requested; one left from an earlier load is stopped first.
				if (isHasLrc && mIsAutoScrollLrc) {
					Logger.i("sssss", "启动歌词刷新线程");
					stopAutoScrollLrc();
					mScrollLrcFuture = AppMRadar.getInstance().submitTask(
							new AutoRefreshLrcTask());
				}
				break;

			case LOAD_LRC_FROM_NONE:
				Logger.i("sssss", "加载歌词失败");
				if (mScrollLrcView != null) {
					mScrollLrcView.loadEmptyLyric();
				}
				if (mObserver != null) {
					mObserver.onLoadFail();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The view must be non-null here, and the path is built the same way as in LoadLrcTask so both
	 * refer to the same file.
	 */
	public void setTrack(Music track) {
		mTrack = track;
		mScrollLrcView.setTrack(mTrack);
		mLyricFile = CommonDefine.SD_CARD_BELLETO_LYRIC+mTrack.getMd5()+".lrc";
		loadLyric(mTrack);
	}

	public boolean isAutoScrollLrc() {
		return mIsAutoScrollLrc;
	}

	/**
	 * 关闭handler刷歌词线程
	 */
	public void closeAutoScrollLrc() {
		if (mScrollLrcFuture != null) {
			mScrollLrcFuture.cancel(true);
		}
	}

	private void loadLyric(Music track) {
		try {
			String md5 = track.getMd5();
			// A track without an MD5 is reported as having no lyric, with no onLoadStart call and
			// no network request.
			if (TextUtils.isEmpty(md5)) {
				mHandler.sendEmptyMessage(LOAD_LRC_FROM_NONE);
			} else {
				// The previous load is cancelled with an interrupt before the new task replaces
				// it.
				if (mLoadLrcTask != null) {
					mLoadLrcTask = null;
					mLrcFuture.cancel(true);
					mLrcFuture = null;
				}
				if (mObserver != null)
					mObserver.onLoadStart();
				mLoadLrcTask = new LoadLrcTask(track, mHandler);
				mLrcFuture = AppMRadar.getInstance().submitTask(mLoadLrcTask);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 功能：停歌词刷新线程
	 *
	 * @return void
	 */
	public void stopAutoScrollLrc() {
		if (mScrollLrcFuture != null) {
			mScrollLrcFuture.cancel(true);
		}
	}

	class AutoRefreshLrcTask implements Runnable {
		private int offset = 0;

		public AutoRefreshLrcTask() {
			// Example: mStartTime 1000 and refresh start 4000 ms after creation give 1000 + 2000 + 4000 = 7000 ms.
			offset = (int) mStartTime + 2000;
			long startRefreshTime = System.currentTimeMillis();
			offset += startRefreshTime - mCreateTime;
		}

		@Override
		public void run() {
			// 每秒推进一次歌词位置，直到线程被中断
			while (!Thread.currentThread().isInterrupted()) {
				// The position goes up before sending, so a start offset of 7000 gives 8000, then
				// 9000 and so on, one per second.
				offset += 1000;
				mHandler.obtainMessage(UPDATE_LRC_AUTO, offset, 0)
						.sendToTarget();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
	}

	/**
	 * 刷新歌词
	 * 
	 * @param time 歌词位置
	 * @return void
	 */
	public void refreshLrc(long time) {
		if( mLrcReady) {
			if (mScrollLrcReady) {
				try {
					if (mScrollLrcView != null) {
						mScrollLrcView.scrollLyrics((int) time);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// UPDATE_LRC does not carry the requested time; its handling marks the view ready
				// and scrolls to 0.
				mHandler.sendEmptyMessage(UPDATE_LRC);
			}
		}
	}

	private void refreshLrc(int time) {
		if (mLrcReady) {
			if (mScrollLrcReady) {
				if (mScrollLrcView != null) {
					mScrollLrcView.scrollLyrics(time);
				}

			} else {
				// Unlike the long overload, this retry keeps the time in arg1, so the same
				// position is scrolled to after update().
				Message msg = mHandler.obtainMessage();
				msg.what = UPDATE_LRC_AUTO;
				msg.arg1 = time;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 功能：更新歌词
	 * 
	 * @return void
	 */
	private void updateLrc() {
		try {
			if (!mScrollLrcReady) {
				if (mScrollLrcView != null) {
					mScrollLrcView.setupLyrics(mLyricFile);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 功能：仅加载歌词 不涉及update刷新歌词
	 * 
	 * @return boolean
	 */
	private boolean reLoadLrc() {
		boolean result=false;
		if (mTrack != null) {
			mLrcReady = false;
			mScrollLrcReady = false;
			if (mScrollLrcView != null) {
				mLrcReady = mScrollLrcView.loadLyrics(mLyricFile);
			}
			result = mLrcReady;
		}
		return result;
	}
}

/*
 * Runs music recognition as an Android service driven by intent actions, with a single-thread pool
 * running at most one BelletoRecord at a time. Recorder callbacks stream PCM to an online
 * BelletoManager, or buffer it in a RecordByteQueue while in advance mode. Results pass through
 * mRecognizeListener, which turns tracks into SimilarMusic, queues a database save and fans events
 * out to every DRListener registered in the app's DRManager. With no network, a manual recording
 * is written to a file and later resent through a second manager. The flags isAdvance, isAuto,
 * isStart and isEnd, plus currentAction, are shared by all the callbacks and decide which events
 * fire.
 */
package com.brirebex.musicclient.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belleto.demo.record.BelletoRecord;
import com.belleto.demo.record.BelletoRecordListener;
import com.belleto.sdk.BelletoConfig;
import com.belleto.sdk.BelletoListener;
import com.belleto.sdk.BelletoManager;
import com.belleto.sdk.utils.BelletoMusicTrack;
import com.belleto.sdk.utils.BelletoUtils;
import com.belleto.sdk.utils.RecordByteQueue;
import com.brirebex.musicclient.common.InfoUtils;
import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.history.BelletoDBHelper;
import com.brirebex.musicclient.database.history.RecognizerHistory;
import com.brirebex.musicclient.database.history.SimilarMusic;
import com.brirebex.musicclient.lite.AppMRadar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 识别服务
 * 
 */
public class DRecognizeService extends Service {

	private static final String TAG = "DRecognizeService";

	/**
	 * Matched exactly in onStartCommand, which ignores any other action; DRManager sends these
	 * same strings.
	 */
	static final String ACTION_START_ADVANCE = "action_start_advance";
	static final String ACTION_START_AUTO = "action_start_auto";
	static final String ACTION_STOP_AUTO = "action_stop_auto";
	static final String ACTION_START_RECOGNIZE = "action_start_recognize";
	static final String ACTION_STOP_RECOGNIZE = "action_stop_recognize";
	static final String ACTION_START_OFFLINE = "action_start_offline";
	static final String ACTION_CANCEL = "action_cancel";

	/**
	 * Null when no recorder is active: flush clears it, and startRecognize creates one on demand.
	 */
	private BelletoRecord mBelletoRecord;
	private BelletoManager mBelletoManager;
	/**
	 * Used only to resend the saved offline recording; its listener saves history without
	 * notifying any DRListener.
	 */
	private BelletoManager mBelletoManager_offline;
	private ExecutorService mPool;
	private Future<?> mFuture;
	/**
	 * Collects manual-mode PCM so that saveHistoryOfflineData can write it out; it is reset at
	 * each record end.
	 */
	private ByteArrayOutputStream bos;
	/**
	 * Cleared in onRecordStart and set after the first streamed chunk, so onDRStart fires once per
	 * recording.
	 */
	private boolean isStart;
	private boolean isAuto;
	private boolean isAdvance;
	/**
	 * Set by listenerOnDREnd and cleared by listenerOnDRStart; while it is true, error, search,
	 * success and volume events are dropped.
	 */
	private boolean isEnd;
	private RecordByteQueue mQueue;
	/**
	 * The last intent action received; onRecordEnd and onRecognizeEnd read it to pick their
	 * behaviour.
	 */
	private String currentAction;

	BelletoRecordListener mBelletoRecordListener = new BelletoRecordListener() {

		@Override
		public void onRecordStart() {
			isStart = false;
		}

		// Runs on the main thread, where BelletoRecord delivers. In advance mode audio is only
		// buffered; once recognition starts, the buffered backlog is sent first so the recognizer
		// sees audio in recording order.
		@Override
		public void onRecording(byte[] pcm, long length) {
			try {
				// The value stays 1 in auto mode and becomes 2 otherwise; these literals, not the
				// RecognizerHistory constants, are passed to onDRStart.
				int type = 1;
				if (isAdvance) {
					mQueue.addRecord(pcm);
				} else {
					if (mQueue.getSize() > 0) {
						mBelletoManager.doRecognize(mQueue.getAllRecord());
					}
					mBelletoManager.doRecognize(pcm);
					if (!isAuto) {
						bos.write(pcm);
					}
					double volume = BelletoUtils.computeDb(pcm, pcm.length);
					
					if (!isAuto) {
						type = 2;
					}
					listenerOnDRVolumn(volume, length);
					if (!isStart) {
						listenerOnDRStart(type);
						isStart = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRecordError(int errorcode, String msg) {
			Logger.e(TAG, "onRecordError:");
			int type = isAuto ? RecognizerHistory.TYPE_AUTO : RecognizerHistory.TYPE_NORMAL;
			mBelletoManager.cancel();
			listenerOnDRError(errorcode, msg, type);
		}

		// The type comes from currentAction, not isAuto. After ACTION_STOP_AUTO, stopAuto has
		// already set isAuto to false, yet the end is still typed TYPE_AUTO.
		@Override
		public void onRecordEnd() {
			int type = (currentAction.equals(ACTION_START_AUTO)
					|| currentAction.equals(ACTION_STOP_AUTO)) ? RecognizerHistory.TYPE_AUTO
					: RecognizerHistory.TYPE_NORMAL;
			// The offline path reports its own error and end, so search is reported only when
			// nothing was saved offline.
			boolean isOffline = saveHistoryOfflineData();
			if (!isOffline) {
				listenerOnDRSearch(type);
			}
			mBelletoManager.stopRecognize();
			bos.reset();
			mQueue.clear();
		}
	};

	BelletoListener mRecognizeListener = new BelletoListener() {

		@Override
		public void onRecognizeSuccess(BelletoMusicTrack[] tracks,
				String results_str) {
			int type = isAuto ? RecognizerHistory.TYPE_AUTO : RecognizerHistory.TYPE_NORMAL;
			
			List<SimilarMusic> list = saveHistoryOnlineData(type, tracks);
			// The first track's offset is what listeners receive as the time argument.
			long offset = tracks[0].getOffset();
			listenerOnDRSuccess(list, type, results_str, offset);
		}

		@Override
		public void onRecognizeFail(int errorcode, String msg) {
			int type = isAuto ? RecognizerHistory.TYPE_AUTO : RecognizerHistory.TYPE_NORMAL;
			listenerOnDRError(errorcode, msg, type);
		}

		@Override
		public void onRecognizeEnd() {
			Logger.e(TAG, "onRecognizeEnd:"+currentAction);
			// Auto mode restarts recognition on the same recorder with no flush and a duration of
			// 0, so it loops until stopAuto clears isAuto.
			if (isAuto) {
				startRecognize(false, 0);
			} else {
				// A cancel already reported its own end, and advance mode has not started a
				// session yet, so only other manual ends notify and flush here.
				if (!currentAction.equals(ACTION_CANCEL)
						&& !currentAction.equals(ACTION_STOP_AUTO) 
						&& !isAdvance) {
					listenerOnDREnd(RecognizerHistory.TYPE_NORMAL);
					flush();
				}
			}
		}
	};

	BelletoListener mOfflineListener = new BelletoListener() {

		@Override
		public void onRecognizeSuccess(BelletoMusicTrack[] tracks,
				String results_str) {
			// Results are saved as normal history; a failure is ignored and no DRListener is told.
			saveHistoryOnlineData(RecognizerHistory.TYPE_NORMAL, tracks);
		}

		@Override
		public void onRecognizeFail(int errorcode, String msg) {
		}

		@Override
		public void onRecognizeEnd() {
			// The file is deleted on recognize end, so a later ACTION_START_OFFLINE finds no file
			// and sends nothing.
			File f = InfoUtils.getHistoryOfflineFile(DRecognizeService.this);
			if (f.exists()) {
				f.delete();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// With one worker thread, submitted recorders run one after another rather than
		// concurrently.
		mPool = Executors.newSingleThreadExecutor();

		// Both managers share the same credentials but report to different listeners.
		BelletoConfig config = new BelletoConfig();
		config.appkey = "YOUR_BELLETO_APP_KEY";
		config.appSecret = "YOUR_BELLETO_APP_SECRET";
		config.context = this;
		config.listener = mRecognizeListener;
		bos = new ByteArrayOutputStream();
		mQueue = new RecordByteQueue();
		mBelletoManager = new BelletoManager(config);

		BelletoConfig offline_config = new BelletoConfig();
		offline_config.appkey = "YOUR_BELLETO_APP_KEY";
		offline_config.context = this;
		offline_config.listener = mOfflineListener;
		offline_config.appSecret = "YOUR_BELLETO_APP_SECRET";
		mBelletoManager_offline = new BelletoManager(offline_config);
	}

	@Override
	public void onDestroy() {
		// Cancels the recorder and the recognition; the recorder's thread ends with the pool.
		flush();
		mPool.shutdown();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored. START_NOT_STICKY below keeps the system from recreating the
		// service just to redeliver nothing.
		if (intent != null) {
			String action = intent.getAction();
			currentAction = action;
			Logger.e(TAG, "onStartCommand action:" + action);
			if (action.equals(ACTION_START_ADVANCE)) {
				startAdvanceRecord();
			} else if (action.equals(ACTION_START_RECOGNIZE)) {
				// Manual recognition records for 16000; auto uses 5529600. Units are those of
				// BelletoRecord.setDuration.
				startRecognize(false, 16000L);
			} else if (action.equals(ACTION_STOP_RECOGNIZE)) {
				stopRecognize();
			} else if (action.equals(ACTION_START_AUTO)) {
				startAuto();
			} else if (action.equals(ACTION_STOP_AUTO)) {
				stopAuto();
			} else if (action.equals(ACTION_START_OFFLINE)) {
				offlineRecognize();
			} else if (action.equals(ACTION_CANCEL)) {
				cancel();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The recorder reference is kept, unlike in flush. The end event is sent only outside advance
	 * mode and with network available.
	 */
	private void cancel() {
		if (mBelletoRecord != null) {
			mBelletoRecord.reqCancel();
		}
		mBelletoManager.cancel();
		if (!isAdvance && BelletoUtils.isNetworkEnable(this)) {
			int type = isAuto ? RecognizerHistory.TYPE_AUTO : RecognizerHistory.TYPE_NORMAL;
			listenerOnDREnd(type);
		}
	}

	private void startAdvanceRecord() {
		// Any running recorder is cancelled first, so only one BelletoRecord feeds the shared queue
		// at a time.
		flush();
		if (BelletoUtils.isNetworkEnable(this)) {
			isAdvance = true;
			mBelletoRecord = new BelletoRecord(mBelletoRecordListener);
			mFuture = mPool.submit(mBelletoRecord);
		}
	}

	/**
	 * isAdvance is cleared first, so the next onRecording sends the advance backlog before fresh
	 * audio. A recorder already running from advance mode is reused unless flush is true.
	 */
	private void startRecognize(boolean flush, long length) {
		isAdvance = false;
		if (flush) {
			flush();
		}

		if (mBelletoRecord == null) {
			mBelletoRecord = new BelletoRecord(mBelletoRecordListener);
			mFuture = mPool.submit(mBelletoRecord);
		}
		mBelletoRecord.setDuration(length);
		mBelletoManager.startRecognize();
	}

	/**
	 * The recorder is asked to stop but stays referenced, so its onRecordEnd still runs the
	 * end-of-record steps.
	 */
	private void stopRecognize() {
		mBelletoManager.stopRecognize();
		if (mBelletoRecord != null) {
			mBelletoRecord.reqStop();
		}
	}

	private void startAuto() {
		// Set before recording starts, so the very first chunk is already treated as auto (no bos
		// copy, start type 1).
		isAuto = true;
		startRecognize(true, 5529600L);
	}

	private void stopAuto() {
		// Cancelling before clearing isAuto makes cancel report the end as TYPE_AUTO.
		cancel();
		isAuto = false;
	}

	private void offlineRecognize() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File f = InfoUtils.getHistoryOfflineFile(DRecognizeService.this);
				byte[] data = MRadarUtil.getDataFromFile(f);
				// Runs on a new thread; with no offline file saved nothing is sent.
				if (data != null) {
					mBelletoManager_offline.recognize_pcm(data, data.length, false);
				}
			}
		}).start();
	}

	/**
	 * 未联网且非自动识别时，保存离线录音并通知错误和结束
	 * 
	 * @return 是否已保存离线数据
	 */
	private boolean saveHistoryOfflineData() {
		boolean error_flag = false;
		if (!BelletoUtils.isNetworkEnable(this) && !isAuto) {
			InfoUtils.saveHistoryOfflineFile(this, bos.toByteArray());
			// The error is sent before the end because listenerOnDREnd sets isEnd, which would
			// then drop the error.
			listenerOnDRError(4001, "no net work", 2);
			Logger.e(TAG, "onRecognizeEnd:saveHistoryOfflineData");
			error_flag = true;
			listenerOnDREnd(RecognizerHistory.TYPE_NORMAL);
		}
		return error_flag;
	}

	/**
	 * Every track is converted for listeners, but the database save is skipped only in auto mode
	 * with more than one track. For example, 3 tracks in manual mode are saved, 1 track in auto
	 * mode is saved, and 2 tracks in auto mode are not. The worker gets its own copy of the list.
	 */
	private List<SimilarMusic> saveHistoryOnlineData(int type,
			BelletoMusicTrack[] tracks) {
		List<SimilarMusic> list = new ArrayList<SimilarMusic>();
		for (BelletoMusicTrack track : tracks) {
			list.add(SimilarMusic.getSimilarMusic(track));
		}
		if (tracks.length <= 1 || !isAuto) {
			List<SimilarMusic> temp = new ArrayList<SimilarMusic>();
			temp.addAll(list);
			AppMRadar.getInstance().submitTask(
					new SaveDbWorker(type, tracks, temp));
		}
		return list;
	}

	/**
	 * Runs on AppMRadar's task executor, holding the type, tracks and list captured when it was
	 * submitted.
	 */
	class SaveDbWorker implements Runnable {

		private int type;
		private BelletoMusicTrack[] tracks;
		private List<SimilarMusic> list;

		public SaveDbWorker(int type, BelletoMusicTrack[] tracks,
				List<SimilarMusic> list) {
			super();
			this.type = type;
			this.tracks = tracks;
			this.list = list;
		}

		@Override
		public void run() {
			BelletoDBHelper dbHelper = BelletoDBHelper
					.getInstance(DRecognizeService.this);

			RecognizerHistory history = new RecognizerHistory();
			history.setTime(System.currentTimeMillis());
			history.setType(type);

			// Auto results are de-duplicated: if the newest auto entry's first track has the same
			// md5 as tracks[0], only that entry's time is refreshed and no new row is added.
			if (type == RecognizerHistory.TYPE_AUTO) {
				RecognizerHistory oldHistory = null;
				try {
					oldHistory = dbHelper
							.getDao_Recognize()
							.queryForFirst(
									dbHelper.getDao_Recognize().queryBuilder()
											.orderBy("time", false).where()
											.eq("type", RecognizerHistory.TYPE_AUTO).prepare());
				} catch (SQLException e) {
					// A failed query leaves oldHistory null, so a new row is inserted.
					e.printStackTrace();
				}
				if (oldHistory == null
						|| !oldHistory.getSimilarList().get(0).getMusic()
								.getMd5().equals(tracks[0].getMd5())) {
					dbHelper.insertHistory(history, list);
				} else {
					oldHistory.setTime(System.currentTimeMillis());
					try {
						dbHelper.getDao_Recognize().update(oldHistory);
					} catch (SQLException e) {
						e.printStackTrace();
					}

				}
			} else {
				dbHelper.insertHistory(history, list);
			}
		}
	}

	/**
	 * The reference is dropped so the next start creates a fresh recorder. The future is cancelled
	 * without interrupting, so the recorder stops through reqCancel. The manager is cancelled even
	 * when no recorder exists.
	 */
	protected void flush() {
		if (mBelletoRecord != null) {
			mBelletoRecord.reqCancel();
			mBelletoRecord = null;
			mFuture.cancel(false);
		}
		mBelletoManager.cancel();

	}

	/**
	 * Each control method sends one intent to the service. Listeners are keyed by class name, so
	 * adding under an existing key replaces the earlier listener.
	 */
	public static class DRManager {

		private Context context;
		private Map<String, DRListener> map;

		public DRManager(Context context) {
			super();
			this.context = context;
			map = new HashMap<String, DRListener>();
		}

		public void startAdvanceRecord() {
			startDRService(ACTION_START_ADVANCE);
		}

		public void startRecognize() {
			startDRService(ACTION_START_RECOGNIZE);
		}

		public void startAutoRecognize() {
			startDRService(ACTION_START_AUTO);
		}

		public void stopAutoRecognize() {
			startDRService(ACTION_STOP_AUTO);
		}

		public void stopRecognize() {
			startDRService(ACTION_STOP_RECOGNIZE);
		}

		public void startOfflineRecognize() {
			startDRService(ACTION_START_OFFLINE);
		}

		protected void startDRService(String action) {
			Intent service = new Intent(context, DRecognizeService.class);
			service.setAction(action);
			context.startService(service);
		}

		public void cancel() {
			startDRService(ACTION_CANCEL);
		}

		public void addListener(String className, DRListener listener) {
			map.put(className, listener);
		}

		public void removeListener(String className) {
			if (map.containsKey(className)) {
				map.remove(className);
			}
		}

		/**
		 * Returns the live map that the service iterates when dispatching events.
		 */
		public Map<String, DRListener> getAllListeners() {
			return map;
		}
	}

	/**
	 * Always notifies and reopens the isEnd gate for the other events.
	 */
	private void listenerOnDRStart(int type) {
		isEnd = false;
		DRManager manager = AppMRadar.getInstance().getDRManager();
		Map<String, DRListener> map = manager.getAllListeners();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			DRListener listener = map.get(key);
			listener.onDRStart(type);
		}
	}

	private void listenerOnDRError(int errorcode, String msg, int type) {
		if (!isEnd) {
			DRManager manager = AppMRadar.getInstance().getDRManager();
			Map<String, DRListener> map = manager.getAllListeners();
			Set<String> keySet = map.keySet();
			for (String key : keySet) {
				DRListener listener = map.get(key);
				listener.onDRError(errorcode, msg, type);
			}
		}
	}

	private void listenerOnDRSearch(int type) {
		if (!isEnd) {
			DRManager manager = AppMRadar.getInstance().getDRManager();
			Map<String, DRListener> map = manager.getAllListeners();
			Set<String> keySet = map.keySet();
			for (String key : keySet) {
				DRListener listener = map.get(key);
				listener.onDRSearch(type);
			}
		}
	}

	private void listenerOnDRSuccess(List<SimilarMusic> list, int type,
			String results_str, long time) {
		if (!isEnd) {
			DRManager manager = AppMRadar.getInstance().getDRManager();
			Map<String, DRListener> map = manager.getAllListeners();
			Set<String> keySet = map.keySet();
			for (String key : keySet) {
				DRListener listener = map.get(key);
				listener.onDRSuccess(list, type, results_str, time);
			}
		}
	}

	private void listenerOnDRVolumn(double volume, long length) {
		if (!isEnd) {
			DRManager manager = AppMRadar.getInstance().getDRManager();
			Map<String, DRListener> map = manager.getAllListeners();
			Set<String> keySet = map.keySet();
			for (String key : keySet) {
				DRListener listener = map.get(key);
				listener.onDRVolumn(volume, length);
			}
		}
	}

	/**
	 * Always notifies, even after an earlier end, and sets isEnd only once every listener has been
	 * called.
	 */
	private void listenerOnDREnd(int type) {
		DRManager manager = AppMRadar.getInstance().getDRManager();
		Map<String, DRListener> map = manager.getAllListeners();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			DRListener listener = map.get(key);
			listener.onDREnd(type);
		}
		isEnd = true;
	}

	/**
	 * Implemented by callers and registered through DRManager.addListener. Volume events arrive
	 * from the recording callback for each streamed chunk.
	 */
	public interface DRListener {
		public void onDRStart(int type);

		public void onDRError(int errorcode, String msg, int type);

		public void onDRSearch(int type);

		public void onDRSuccess(List<SimilarMusic> list, int type,
				String results, long time);

		public void onDRVolumn(double volume, long length);

		public void onDREnd(int type);
	}
}

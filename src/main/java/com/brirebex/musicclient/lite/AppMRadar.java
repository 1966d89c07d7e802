/*
 * Sets up the app process. onCreate stores the static instance and runs init on a cached thread
 * pool. init configures the image loader, creates the storage folders, loads a font and creates
 * the shared managers. Callers that depend on this setup register an InitObserver, and the end of
 * setup and each registration meet under this object's lock, so the observer is notified whether
 * it registers before or after init finishes. The class also tracks live activities and services,
 * which exit walks before ending the process, and keeps a map for one-time handoff of objects.
 */
package com.brirebex.musicclient.lite;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.graphics.Typeface;

import com.amazon.device.associates.AssociatesAPI;
import com.belleto.sdk.utils.Logger;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.common.CommonDefine;
import com.brirebex.musicclient.common.HttpHandler;
import com.brirebex.musicclient.common.ImageHandler;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.service.DRecognizeService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AppMRadar extends Application {

	private PlayerManager mPlayerManager;
	/**
	 * Set in onCreate, so getInstance returns null only before the application object is created.
	 */
	private static AppMRadar mApp;
	private Map<String, Object> mTemp;
	private Typeface mTF;
	public List<Activity> mAllActivity;
	public List<Service> mAllService;
	private List<ActivitySingle> mActivitySingles;
	private ImageHandler mImageHandler;
	private HttpHandler mHttpHandler;
	private boolean mIsInitEnd = false;
	private InitObserver mObserver;
	private DRecognizeService.DRManager mDRManager;
	private ExecutorService mThreadPool;

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = this;
		MobclickAgent.setDebugMode(false);
		MobclickAgent.updateOnlineConfig(this);
		submitTask(new InitRunnable());
		Logger.print = false;
	}

	public static AppMRadar getInstance() {
		return mApp;
	}

	private void init() {
		mDRManager = new DRecognizeService.DRManager(this);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.threadPriority(8)
				.threadPoolSize(5)
				.denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCache(
						new UnlimitedDiskCache(new File(
								CommonDefine.SD_CARD_BELLETO_CACHE)))
				.imageDownloader(new BaseImageDownloader(this, 5000, 10000))
				.build();
		ImageLoader.getInstance().init(config);
		initPath(CommonDefine.SD_CARD_ROOT_PATH);
		initPath(CommonDefine.SD_CARD_BELLETO_IMAGE);
		initPath(CommonDefine.SD_CARD_BELLETO_CACHE);
		initPath(CommonDefine.SD_CARD_BELLETO_LYRIC);
		initPath(CommonDefine.SD_CARD_BELLETO_AID);
		mTF = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
		mTemp = new HashMap<String, Object>();
		mPlayerManager = PlayerManager.getInstance(this);
		mHttpHandler = HttpHandler.getInstance();
		mImageHandler = ImageHandler.getInstance(this);
		if (!MRadarUtil.isCH(this)) {
			AssociatesAPI.initialize(new AssociatesAPI.Config(
					"YOUR_AMAZON_APP_KEY", this));
		}
		// Notifying and setting the flag happen under the same lock that setInitObserver takes, so
		// an observer registered while init runs cannot miss the callback.
		synchronized (this) {
			if(mObserver != null) {
				mObserver.initEnd();
			}
			mIsInitEnd = true;
		}
	}

	public synchronized void setInitObserver(InitObserver obs) {
		mObserver = obs;
		// Once init has finished, each call notifies the new observer at once on the caller's
		// thread. Before that, init does it on the pool thread.
		if(mIsInitEnd) {
			mObserver.initEnd();
		}
	}
	
	public ImageHandler getImageHandler() {
		// This and the two getters below cover callers that run before init has reached these
		// assignments.
		if (mImageHandler == null) {
			mImageHandler = ImageHandler.getInstance(this);
		}
		return mImageHandler;
	}

	public HttpHandler getHttpHandler() {
		if (mHttpHandler == null) {
			mHttpHandler = HttpHandler.getInstance();
		}
		return mHttpHandler;
	}

	public PlayerManager getPlayerManager() {
		if (mPlayerManager == null) {
			mPlayerManager = PlayerManager.getInstance(this);
		}
		return mPlayerManager;
	}

	public void putTemp(String flag, Object object) {
		mTemp.put(flag, object);
	}

	/**
	 * Each value can be read once: it is removed on read, so a second getTemp with the same flag
	 * returns null. mTemp is created in init, so the map exists only after init has run.
	 */
	public Object getTemp(String flag) {
		Object object = mTemp.get(flag);
		mTemp.remove(flag);
		return object;
	}

	public Typeface getFont() {
		return mTF;
	}

	private void initPath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public DRecognizeService.DRManager getDRManager() {
		return mDRManager;
	}

	// ///////////////////////////////////////activity manager start//////////////////////////////////////
	public void addActivity(Activity activity) {
		if (activity instanceof ActivitySingle) {
			if (mActivitySingles == null) {
				mActivitySingles = new ArrayList<ActivitySingle>();
			}
			if (!mActivitySingles.contains(activity)) {
				mActivitySingles.add((ActivitySingle) activity);
			}
			// Above 0.7, with four or more single-instance screens open, the first one that is not
			// playing is finished; if all are playing, the oldest one (index 0) is finished.
			// Example: four screens open, all playing, state 0.8, so the first one added is
			// finished. With fewer than four screens, only a garbage collection is requested.
			float state = MRadarUtil.getMemoryState(this);
			if (state > 0.7f) {
				// 内存紧张时优先关闭不在播放的界面
				if (mActivitySingles.size() >= 4) {
					ActivitySingle notPlaying = null;
					for (ActivitySingle single : mActivitySingles) {
						if (!single.isPlay()) {
							notPlaying = single;
							break;
						}
					}
					if (notPlaying != null) {
						notPlaying.finish();
					} else if (mActivitySingles.size() > 2) {
						mActivitySingles.get(0).finish();
					}
				} else {
					System.gc();
				}
			}
		}

		else {
			if (mAllActivity == null) {
				mAllActivity = new ArrayList<Activity>();
			}
			if (!mAllActivity.contains(activity)) {
				mAllActivity.add(activity);
			}
		}
	}

	public void removeActivity(Activity activity) {
		if (activity instanceof ActivitySingle) {
			if (mActivitySingles != null && mActivitySingles.contains(activity)) {
				mActivitySingles.remove(activity);
			}
		} else if (mAllActivity != null && mAllActivity.contains(activity)) {
			mAllActivity.remove(activity);
		}
	}

	public void addService(Service service) {
		if (mAllService == null) {
			mAllService = new ArrayList<Service>();
		}
		if (!mAllService.contains(service)) {
			mAllService.add(service);
		}
	}

	public void removeService(Service service) {
		if (mAllService != null && mAllService.contains(service)) {
			mAllService.remove(service);
		}
	}

	// ////////////////////////////////////////activity manager end//////////////////////////////////////
	class InitRunnable implements Runnable {

		@Override
		public void run() {
			init();
		}

	}
	
	public interface InitObserver {
		public void initEnd();
	}

	/**
	 * Both this method and getThreadPool are synchronized, so the pool is created only once even
	 * when it is first used from two threads.
	 */
	public synchronized Future submitTask(Runnable task) {
		if (mThreadPool == null) {
			mThreadPool = Executors.newCachedThreadPool();
		}
		return mThreadPool.submit(task);
	}
	
	public synchronized ExecutorService getThreadPool(){
		if(mThreadPool == null){
			mThreadPool = Executors.newCachedThreadPool();
		}
		return mThreadPool;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ImageLoader.getInstance().clearMemoryCache();
	}

	/**
	 * Finishes the tracked activities and stops the tracked services before ending the process.
	 * The single-instance list is not walked here.
	 */
	public void exit() {
		if (mAllActivity != null) {
			for (Activity activity : mAllActivity) {
				activity.finish();
			}
			mAllActivity.clear();
		}
		if (mAllService != null) {
			for (Service service : mAllService) {
				service.stopSelf();
			}
			mAllService.clear();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
}

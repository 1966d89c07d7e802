/*
 * Keeps the process-wide list of app download jobs, builds them from a JSON array of recommended
 * apps, and maps each app name to its file paths under CommonDefine.SD_CARD_ROOT_PATH. A job is
 * registered with addJob and later found by name with getJob. AppDownloadService looks jobs up
 * this way when downloadApp or cancelDownload sends it an intent carrying the name. Jobs run on
 * one shared single-thread executor, and every job state change is passed to all registered
 * observers through notifyObserver. The install check opens the downloaded apk to learn its
 * package name and then asks the package manager about that package.
 */
package com.brirebex.musicclient.downloadapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.brirebex.musicclient.common.CommonDefine;
import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.recommend.app.AppRecommend;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app download jobs, runs them on a single thread and notifies
 * the registered observers of state changes.
 */

public class AppDownloadManager {
	public static final String TAG = "AppDownloadManager";

	/**
	 * Jobs in the order they were added; mHashJobs holds the same jobs keyed by app name.
	 */
	private ArrayList<AppDownloadJob> mAppJobs = new ArrayList<AppDownloadJob>();
	private HashMap<String, AppDownloadJob> mHashJobs = new HashMap<String, AppDownloadJob>();
	private ArrayList<AppDownloadObserver> mObservers = new ArrayList<AppDownloadObserver>();
	private ExecutorService mSingleThreadExecutor;
	private static AppDownloadManager instance;

	private AppDownloadManager() {
		mSingleThreadExecutor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Creates the single instance lazily on first use.
	 */
	public static AppDownloadManager getInstance() {
		if (instance == null) {
			instance = new AppDownloadManager();
		}
		return instance;
	}

	public ExecutorService getThreadPool() {
		return mSingleThreadExecutor;
	}

	public void registerObserver(AppDownloadObserver obsv) {
		mObservers.add(obsv);
	}

	public void unregisterObserver(AppDownloadObserver obsv) {
		mObservers.remove(obsv);
	}

	/**
	 * Called by each job notify method, on whatever thread made that call; for progress updates
	 * this is the download thread.
	 */
	public void notifyObserver(AppDownloadJob job) {
		for (AppDownloadObserver obsv : mObservers) {
			obsv.onAppDownloadStateChanged(job);
		}
	}

	public void addJobs(ArrayList<AppDownloadJob> jobs) {
		for (AppDownloadJob job : jobs) {
			addJob(job);
		}
	}
	
	public void addJob(AppDownloadJob job) {
    	// containsValue compares with AppDownloadJob.equals, so a second job for an equal
    	// AppRecommend is dropped and the first one is kept.
    	if (!mHashJobs.containsValue(job)) {
    		mAppJobs.add(job);
    		mHashJobs.put(job.getAppRecommand().getName(), job);
    	}
	}

	public ArrayList<AppDownloadJob> getJobs() {
		return mAppJobs;
	}

	public AppDownloadJob getJob(String appName) {
		return mHashJobs.get(appName);
	}
	
	/**
	 * For app name X, the finished file is X.apk and the partial one is X.tdl, both in the app/
	 * folder under the SD card root path.
	 */
	public static String getAppDownloadedPath(String appName) {
		return getAppDownloadDir() + appName + ".apk";
	}
	
	public static String getAppDownloadingPath(String appName) {
		return getAppDownloadDir() + appName + ".tdl";
	}
	
	public static String getAppDownloadDir() {
		return CommonDefine.SD_CARD_ROOT_PATH + "app/";
	}
	
	/**
	 * Parses a JSON array of recommended apps into AppRecommend objects.
	 */
	public static ArrayList<AppRecommend> parseAppRecommand(String sourceData) {
		ArrayList<AppRecommend> apps = new ArrayList<AppRecommend>();
		// A null or empty input gives an empty list; on a JSON error, the apps parsed before the
		// error are still returned.
		if (!TextUtils.isEmpty(sourceData)) {
			try {
				JSONArray jarray = new JSONArray(sourceData);
				int len = jarray.length();
				for (int i = 0; i < len; i++) {
					JSONObject jo = jarray.getJSONObject(i);
					AppRecommend app = new AppRecommend();
					app.setName(jo.optString("app_name"));
					// Takes down_url when present, otherwise download_url, otherwise an empty
					// string.
					app.setDownload(jo.optString("down_url", jo.optString("download_url")));
					app.setIcon(jo.optString("pic_url"));
					app.setDesc(jo.optString("pic_desc"));
					app.setPic1(jo.optString("pic_url_1"));
					app.setPic2(jo.optString("pic_url_2"));
					app.setPic3(jo.optString("pic_url_3"));
					app.setPackage(jo.optString("package_name"));
					app.setSize(jo.optString("app_size"));
					
					apps.add(app);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		return apps;
	}
	
	/**
	 * Parses a JSON array of recommended apps into AppDownloadJob objects.
	 */
	public static ArrayList<AppDownloadJob> parseAppDownlaodJob(Context context, String sourceData) {
		// Same parsing as parseAppRecommand, but each app is wrapped in a job whose constructor
		// already checks for a downloaded or installed apk.
		ArrayList<AppDownloadJob> jobs = new ArrayList<AppDownloadJob>();
		if (!TextUtils.isEmpty(sourceData)) {
			try {
				JSONArray jarray = new JSONArray(sourceData);
				int len = jarray.length();
				for (int i = 0; i < len; i++) {
					JSONObject jo = jarray.getJSONObject(i);
					AppRecommend app = new AppRecommend();
					app.setName(jo.optString("app_name"));
					app.setDownload(jo.optString("down_url", jo.optString("download_url")));
					app.setIcon(jo.optString("pic_url"));
					app.setDesc(jo.optString("pic_desc"));
					app.setPic1(jo.optString("pic_url_1"));
					app.setPic2(jo.optString("pic_url_2"));
					app.setPic3(jo.optString("pic_url_3"));
					app.setPackage(jo.optString("package_name"));
					app.setSize(jo.optString("app_size"));
					
					jobs.add(new AppDownloadJob(context, app));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		return jobs;
	}
	
    public static void installApp(Context context, String appName){
    	// Opens the system installer on the finished apk file of the named app.
    	Uri uri = Uri.fromFile(new File(getAppDownloadedPath(appName))); 
		Intent install = new Intent(Intent.ACTION_VIEW); 
		install.setDataAndType(uri, "application/vnd.android.package-archive"); 
		context.startActivity(install); 
	} 
    
    public static void downloadApp(Context context, String appName) {
    	Logger.e("downloadApp", "downloadApp");
    	// Hands the request to AppDownloadService by app name; the job must already be registered
    	// with addJob or the service finds nothing.
    	Intent intent = new Intent(context, AppDownloadService.class);
    	intent.setAction(AppDownloadService.ACTION_ADD_TO_DOWNLOAD);
    	intent.putExtra("appname", appName);
    	context.startService(intent);
    }
    
    public static void cancelDownload(Context context, String appName) {
    	Intent intent = new Intent(context, AppDownloadService.class);
    	intent.setAction(AppDownloadService.ACTION_CANCEL_DOWNLOAD);
    	intent.putExtra("appname", appName);
    	context.startService(intent);
	}
    
    public static boolean isApkDownloaded(String appName) {
    	boolean ret = false;
    	
    	// Any error while building or checking the path is treated as not downloaded.
    	try {
			File downloadedFile = new File(getAppDownloadedPath(appName));
			ret = downloadedFile.exists();
		} catch (Exception e) {
			
		}
    	return ret;
	}
    
   /**
	 * Checks whether the package of the downloaded apk is installed on the device.
	 */
	public static boolean isAppInstalled(Context context, String appName) {
		boolean ret = false;
		PackageManager pm = context.getPackageManager();
		String filepath = getAppDownloadedPath(appName);
		try {
			// Returns null when the file is missing or can't be parsed as a package, which leaves
			// the result false.
			PackageInfo info = pm.getPackageArchiveInfo(filepath, PackageManager.GET_ACTIVITIES);
			if (info != null) {
				ApplicationInfo appInfo = info.applicationInfo;
				String packageName = appInfo.packageName;
				// Throws NameNotFoundException when that package is not installed, so ret is set
				// only when it is installed.
				pm.getApplicationInfo(packageName, PackageManager.GET_ACTIVITIES);
				ret = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
}

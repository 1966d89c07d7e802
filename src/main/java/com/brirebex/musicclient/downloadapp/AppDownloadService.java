/*
 * Runs app downloads started by intents and shows their progress as notifications. onStartCommand
 * looks the job up by the app name extra, then either attaches the shared listener and starts the
 * job, or asks it to cancel. The listener redraws a notification keyed by the app id on start and
 * on each progress step, and removes it on failure or cancel. On completion it opens the installer
 * for the apk and then removes the notification.
 */
package com.brirebex.musicclient.downloadapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.brirebex.musicclient.lite.AppMRadar;
import com.brirebex.musicclient.lite.R;

import java.io.File;

public class AppDownloadService extends Service {
    private NotificationManager mNotificationManager;
    private String notifyMsg;
    private Notification notification;
	
	private Handler mHandler;

	public static final String ACTION_ADD_TO_DOWNLOAD = "add_to_download";
    public static final String ACTION_CANCEL_DOWNLOAD = "cancel_download";
	/**
	 * Id of the last job added; onDestroy removes only that notification.
	 */
	private int id;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
		AppMRadar.getInstance().addService(this);
		mNotificationManager = (NotificationManager)this.getSystemService(Service.NOTIFICATION_SERVICE);       
        // notifyMsg is still null here; displayNotify sets the title through the custom view
        // instead.
        notification = new Notification(android.R.drawable.stat_sys_download, notifyMsg, System.currentTimeMillis());
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		mNotificationManager.cancel(id);
		AppMRadar.getInstance().removeService(this);
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppDownloadJob job = null;
		if (intent != null) {
			String action = intent.getAction();
			if (action.equals(ACTION_ADD_TO_DOWNLOAD)) {
				// Null when no job was registered under that name, in which case addtoDownload
				// does nothing.
				job = AppDownloadManager.getInstance().getJob(intent.getStringExtra("appname"));
				addtoDownload(job);
				if (job != null) {
					id = job.getAppRecommand().getId();
				}
			}
			else if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
				job = AppDownloadManager.getInstance().getJob(intent.getStringExtra("appname"));
				if (job != null) {
					job.cancelDownload();
				}
			}
		}
		// If the process is killed, the system restarts the service and delivers this intent
		// again.
		return START_REDELIVER_INTENT;
	}
	
	private void addtoDownload(AppDownloadJob job) {
		if (job != null) {
			job.setListener(listener);
			job.startDownload();
		}
	}
	
	private void doEndDownload(AppDownloadJob job) {
    	File f = new File(AppDownloadManager.getAppDownloadedPath(job.getAppRecommand().getName()));
    	Uri uri = Uri.fromFile(f);   
    	
    	Intent intent = new Intent(Intent.ACTION_VIEW); 
    	intent.setDataAndType(uri, "application/vnd.android.package-archive");  
    	// Needed because the installer activity is started from a Service rather than an Activity.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    	startActivity(intent);
    	
    	mNotificationManager.cancel(job.getAppRecommand().getId());
	}
    
    private void displayNotify(AppDownloadJob job) {
    	notifyMsg = job.getAppRecommand().getName();
        notification.contentView = new RemoteViews(this.getApplication().getPackageName(), R.layout.notification_item);
        notification.contentView.setTextViewText(R.id.notificationTitle, notifyMsg);
        // A maximum of 100 matches getProgress, which is capped at 100; the percent text is set
        // only once some bytes have arrived.
        notification.contentView.setProgressBar(R.id.notificationProgress, 100, job.getProgress(), false);
        if (job.getProgress() > 0) {
        	notification.contentView.setTextViewText(R.id.notificationPercent, job.getProgress() + "%");
        }
        // Uses the app id as the request code so each app gets its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, job.getAppRecommand().getId(), new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.contentIntent = pendingIntent;
        mNotificationManager.notify(job.getAppRecommand().getId(), notification);
    }
	
    /**
     * These callbacks run on the thread that called the job's notify methods, which for start,
     * progress, end and failure is the download thread.
     */
    private AppDownloadListener listener = new AppDownloadListener() {
		
		@Override
		public void onDownloadStart(AppDownloadJob job) {
			displayNotify(job);
		}
		
		@Override
		public void onDownloadProgress(AppDownloadJob job) {
			displayNotify(job);
		}
		
		@Override
		public void onDownloadFailed(AppDownloadJob job) {
			mNotificationManager.cancel(job.getAppRecommand().getId());

		}
		
		@Override
		public void onDownloadEnd(AppDownloadJob job) {
			doEndDownload(job);
		}

		@Override
		public void onDownloadCancel(AppDownloadJob job) {
			mNotificationManager.cancel(job.getAppRecommand().getId());
		}
	};
}

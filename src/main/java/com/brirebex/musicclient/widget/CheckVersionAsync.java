/*
 * Checks a remote version endpoint and, if it reports a version newer than the installed one,
 * shows a dialog offering to download it. The constructor reads the installed version name.
 * getData sends an asynchronous GET request, and its success handler compares the two versions. It
 * then consults SharedPreferences through isUpdate, because the user may have declined this
 * version before. Declining stores the offered version through setNoUpdate, and accepting queues a
 * download job. mIsChecking allows only one request at a time and is cleared in onFinish.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.belleto.sdk.utils.BelletoUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.common.HttpHandler;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.downloadapp.AppDownloadJob;
import com.brirebex.musicclient.downloadapp.AppDownloadManager;
import com.brirebex.musicclient.lite.R;
import com.brirebex.musicclient.recommend.app.AppRecommend;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionAsync {
    /**
     * Preference file name and keys: VERSIONUPDATA true means the user declined the version stored
     * under VERSIONNAME.
     */
    private static final String VERSION = "version";
    private static final String VERSIONUPDATA = "versionupdata";
    private static final String VERSIONNAME = "versionname";
    private String mVersionName;
    private Context mContext;
    /**
     * When true, the dialog is shown even for a version the user declined earlier.
     */
    private boolean mIsUpDate;
    /**
     * Set while a request is in flight and cleared in onFinish, so repeated getData calls do not
     * stack requests.
     */
    private boolean mIsChecking;
    /**
     * Built on the first newer-version response and reused afterwards; its text, url and listener
     * keep the values captured when it was built.
     */
    private MyDialog mDialog;

    public CheckVersionAsync(Context context, boolean isUpDate) {
        mContext = context;
        mIsUpDate = isUpDate;
        try {
            mVersionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty name makes the success handler skip everything, so no dialog can appear.
            mVersionName = "";
        }
    }

    public void getData() {
        // mIsChecking is set before the request is sent, so calls made while it is pending return
        // without doing anything.
        if (BelletoUtils.isNetworkEnable(mContext) && !mIsChecking) {
            mIsChecking = true;
            RequestParams params = new RequestParams();
            params.add("app", "android_air");
            HttpHandler.getInstance().get("https://updates.example/data/getVersion.php",
                    params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(
                                int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            try {
                                if (!TextUtils.isEmpty(mVersionName)) {
                                    // A missing key throws JSONException, which is caught below,
                                    // so a partial response shows nothing.
                                    final String name = response.getString("versionName");
                                    final String info = response.getString("versionInfo");
                                    final String url = response.getString("url");
                                    // Example: installed 1.9 and server 1.10 gives compareVersion
                                    // -1. The dialog then shows unless 1.10, or a later version,
                                    // was declined and mIsUpDate is false. isUpdate runs only
                                    // after the version check passes, because && short-circuits.
                                    if (compareVersion(mVersionName, name) < 0 && (isUpdate(mContext, name) || mIsUpDate)) {
                                        if (mDialog == null) {
                                            mDialog = new MyDialog(mContext, R.style.TransparentDialog);
                                            mDialog.setMsg(info);
                                            mDialog.setSureText(
                                                    MRadarUtil.getString(mContext, R.string.update));
                                            mDialog.setCancelText(
                                                    MRadarUtil.getString(mContext, R.string.cancel));
                                            mDialog.setListener(new MyDialog.TVOnClickListener() {
                                                @Override
                                                public void onSureListener() {
                                                    // Describes this app as a recommendation entry so
                                                    // the download manager can fetch the server's url
                                                    // under the app's own name and package.
                                                    AppRecommend app = new AppRecommend();
                                                    app.setDownload(url);
                                                    app.setName(MRadarUtil.getString(mContext, R.string.app_name));
                                                    app.setPackage("com.brirebex.musicclient.lite");
                                                    // Add task to download queue
                                                    AppDownloadJob job = new AppDownloadJob(mContext, app);
                                                    AppDownloadManager.getInstance().addJob(job);
                                                    AppDownloadManager.downloadApp(mContext, app.getName());
                                                    mDialog.dismiss();
                                                }

                                                @Override
                                                public void onCancelListener() {
                                                    // Records the declined version so isUpdate
                                                    // suppresses it until a newer one appears.
                                                    setNoUpdate(mContext, name);
                                                    mDialog.dismiss();
                                                }
                                            });
                                        }
                                        mDialog.show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // onFinish follows success and failure alike, so checking is always
                            // re-enabled.
                            mIsChecking = false;
                        }
                    });
        }
    }

    /**
     * Returns false only when a decline is stored for a version at least as new as versionName. If
     * the offered version is newer, it clears the stored decline and returns true. Example:
     * declined 2.0, offered 2.1 clears the record and returns true; offered 2.0 returns false.
     */
    private boolean isUpdate(Context context, String versionName) {
        boolean isUpdate = true;
        SharedPreferences prefs = context.getSharedPreferences(VERSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getBoolean(VERSIONUPDATA, false)) {
            String sharedVersionName = prefs.getString(VERSIONNAME, "");
            if (compareVersion(sharedVersionName, versionName) < 0) {
                editor.putBoolean(VERSIONUPDATA, false);
                editor.putString(VERSIONNAME, "");
                editor.commit();
            } else {
                isUpdate = false;
            }
        }
        return isUpdate;
    }

    private void setNoUpdate(Context context, String versionName) {
        SharedPreferences prefs = context.getSharedPreferences(VERSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VERSIONNAME, versionName);
        editor.putBoolean(VERSIONUPDATA, true);
        // commit writes synchronously, so the decline is on disk before the dialog closes.
        editor.commit();
    }

    /** Compares dotted versions part by part as numbers (1.9 before 1.10); negative when a is older. */
    private static int compareVersion(String a, String b) {
        String[] as = a.split("\\."), bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            // Keeps only the leading digits of each part. The "0" prefix makes an empty or
            // non-numeric part count as 0: "3beta" gives 3 and "rc1" gives 0. A part missing from
            // the shorter version also counts as 0, so 1.0 equals 1. A digit run too large for int
            // makes parseInt throw NumberFormatException.
            int x = i < as.length ? Integer.parseInt("0" + as[i].replaceAll("\\D.*", "")) : 0;
            int y = i < bs.length ? Integer.parseInt("0" + bs[i].replaceAll("\\D.*", "")) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}

/*
 * Shows the settings list and runs each entry's action. Every onShow rebuilds the six entries from
 * three parallel arrays and attaches a fresh swing-in adapter, so the entrance animation replays
 * on each visit. Clearing the cache shows a loading dialog and deletes the app's storage tree in a
 * submitted task. It then updates and dismisses the dialog on the UI thread.
 */
package com.brirebex.musicclient.lite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.adapter.AdapterSetting;
import com.brirebex.musicclient.common.CommonDefine;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.brirebex.musicclient.widget.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentSetting extends FragmentBase implements AdapterSetting.onSettingListener {

	private ListView listView;
	private SwingLeftInAnimationAdapter mSwingLeftInAnimationAdapter;
	private AdapterSetting mAdapterSetting;
	private List<AdapterSetting.Settting> list;
	private TextView tv_version;
	private LoadingDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Parallel arrays read by index in onShow: they must keep the same length and order, with
	 * entry i using tags[i], drawableIds[i] and textIds[i].
	 */
	private int[] tags = { 1, 2, 3, 4, 5, 6 };
	private int[] drawableIds = { R.drawable.main_set_feedback, R.drawable.main_set_clear, R.drawable.main_set_comment,
			R.drawable.main_set_about, R.drawable.main_set_theme, R.drawable.main_set_new };
	private int[] textIds = { R.string.main_setting_feedback, R.string.main_setting_clear, R.string.main_setting_comment,
			R.string.main_setting_about, R.string.main_setting_theme, R.string.main_setting_new };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting, null);
		initView();
		return rootView;
	}

	private void initView() {
		tv_version = (TextView) rootView.findViewById(R.id.tv_version);
		tv_version.setTypeface(AppMRadar.getInstance().getFont());
		// If the package lookup fails, the version text keeps its layout value.
		try {
			tv_version.setText("v"
					+ getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		listView = (ListView) rootView.findViewById(R.id.listview);
		list = new ArrayList<AdapterSetting.Settting>();
		// The adapter is built over list, which onShow fills; it is attached to listView only in
		// onShow.
		mAdapterSetting = new AdapterSetting(getActivity(), list);
		mAdapterSetting.setListener(this);
	}

	private void goodReputation() {
		try {
			Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			MRadarUtil.show(getActivity(), R.string.dofail);
		}
	}

	/**
	 * Deletes depth-first. Files whose parent directory is named "Music" (in any case) are kept,
	 * so their directories stay non-empty, File.delete() on them fails, and they remain.
	 */
	private void delete(File file) {
		if (file.isFile()) {
			if (!file.getParentFile().getName().equalsIgnoreCase("Music"))
				file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			// listFiles() returns null when a directory can't be listed; as with an empty one,
			// only deleting the directory itself is tried.
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}
			for (File childFile : childFiles) {
				delete(childFile);
			}
			file.delete();
		}
	}

	private void doclearFile() {

		// The activity is read once on the calling thread and used later to post the completion
		// callback to the UI thread.
		final Activity activity = getActivity();
		AppMRadar.getInstance().submitTask(new Runnable() {

			public void run() {
				File file = new File(CommonDefine.SD_CARD_ROOT_PATH);
				delete(file);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// mDialog is created by onClearCacheClicked before this runs; the message
						// changes to completed and the dialog closes 500 ms later.
						mDialog.setMsg(R.string.completed);
						tv_version.postDelayed(new Runnable() {

							@Override
							public void run() {
								mDialog.dismiss();
							}
						}, 500);
					}
				});
			}
		});

	}

	@Override
	protected void onShow(int index) {
		super.onShow(index);
		// On later visits the old entries are cleared first; without this, each visit would append
		// six more.
		if (mSwingLeftInAnimationAdapter != null) {
			listView.setVisibility(View.GONE);
			list.clear();
			mSwingLeftInAnimationAdapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < tags.length; i++) {
			AdapterSetting.Settting settting = new AdapterSetting.Settting();
			settting.drawableId = drawableIds[i];
			settting.tag = tags[i];
			settting.textId = textIds[i];
			list.add(settting);
		}
		// A new wrapper per visit restarts the rows' swing-in animation.
		mSwingLeftInAnimationAdapter = new SwingLeftInAnimationAdapter(mAdapterSetting, 100, 300);
		mSwingLeftInAnimationAdapter.setAbsListView(listView);
		listView.setAdapter(mSwingLeftInAnimationAdapter);
	}

	@Override
	protected void onHide(int index) {
		super.onHide(index);
	}

	@Override
	public void onFeedBackClicked() {
		ActivityFeedBack.toActivity(getActivity());
	}

	@Override
	public void onClearCacheClicked() {
		MobclickAgent.onEvent(getActivity(), "setting_clear");
		// Created once and reused by later clears.
		if (mDialog == null) {
			mDialog = new LoadingDialog(getActivity(), R.style.TransparentDialog);
		}
		mDialog.setMsg(R.string.clean_up);
		mDialog.show();
		doclearFile();
	}

	@Override
	public void onGoodClicked() {
		MobclickAgent.onEvent(getActivity(), "setting_good");
		goodReputation();
	}

	@Override
	public void onAboutClicked() {
		ActivityWeb.toActivity(getActivity(), "http://app.example/AboutUS/index.html", "");
	}

	@Override
	public void onThemeClicked() {
		MobclickAgent.onEvent(getActivity(), "setting_theme");
		((MainActivity) (getActivity())).setTheme();
	}

	@Override
	public void onNewClicked() {
		MobclickAgent.onEvent(getActivity(), "setting_new");
		ActivityNew.toActivity(getActivity(), false);
	}
}

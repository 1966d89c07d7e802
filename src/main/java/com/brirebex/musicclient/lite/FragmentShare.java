/*
 * Presents a share page with two icon rows, one for Chinese-language users (WeChat, WeChat
 * friends, Sina Weibo) and one for others (Facebook, Twitter, Instagram). onCreate starts ShareSDK
 * and prepares a share image on a background task, and onCreateView builds the views and the pulse
 * animations that onShow later plays. onShow picks the row by locale and restarts the animations
 * on its three icons. Each tap logs an analytics event and hands off to WeChatShare, the Facebook
 * share dialog or a ShareSDK platform. Twitter and Instagram results come back to this fragment's
 * listener methods, while Sina uses its own listener.
 */
package com.brirebex.musicclient.lite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;

import com.facebook.widget.FacebookDialog;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.common.CommonDefine;
import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.share.WeChatShare;

import java.io.File;
import java.util.HashMap;

public class FragmentShare extends FragmentBase implements View.OnClickListener,
		PlatformActionListener {

	/**
	 * Three separate instances of the same scale animation, one per visible icon, so each icon
	 * runs and holds its own animation state.
	 */
	private Animation animation_1, animation_2, animation_3;
	private ImageView iv_friends, iv_sina, iv_wechat, iv_facebook, iv_twitter,
			iv_instagram;
	private LinearLayout linear_ch, linear_en;
	/**
	 * Path of the image file shared to Sina, Twitter and Instagram, written from the background
	 * task started in onCreate.
	 */
	private String mImagePath;

	/**
	 * With REVERSE mode, 3 repeats give 4 passes of 100 ms (forward, back, forward, back), about
	 * 400 ms in all, ending on a reversed pass.
	 */
	private final static int REPEAT_COUNT = 3;
	private final static int DURATION = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any ShareSDK.getPlatform call in onClick or shareSina.
		ShareSDK.initSDK(getActivity());
		getImagePath();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_share, null);
		// Fills the view fields and animations that onShow relies on, so the view must be created
		// before the page is shown.
		initView();
		return rootView;

	}

	private void initView() {
		linear_ch = (LinearLayout) rootView.findViewById(R.id.linear_ch);
		linear_en = (LinearLayout) rootView.findViewById(R.id.linear_en);
		iv_friends = (ImageView) rootView.findViewById(R.id.iv_friends);
		iv_sina = (ImageView) rootView.findViewById(R.id.iv_sina);
		iv_wechat = (ImageView) rootView.findViewById(R.id.iv_wechat);
		iv_friends.setOnClickListener(this);
		iv_sina.setOnClickListener(this);
		iv_wechat.setOnClickListener(this);

		iv_facebook = (ImageView) rootView.findViewById(R.id.iv_facebook);
		iv_twitter = (ImageView) rootView.findViewById(R.id.iv_twitter);
		iv_instagram = (ImageView) rootView.findViewById(R.id.iv_instragram);
		iv_facebook.setOnClickListener(this);
		iv_twitter.setOnClickListener(this);
		iv_instagram.setOnClickListener(this);

		animation_3 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.scale_share);
		animation_3.setRepeatMode(Animation.REVERSE);
		animation_3.setRepeatCount(REPEAT_COUNT);
		animation_3.setFillAfter(true);
		animation_3.setDuration(DURATION);

		animation_1 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.scale_share);
		animation_1.setRepeatMode(Animation.REVERSE);
		animation_1.setRepeatCount(REPEAT_COUNT); // 要重复的次数
		animation_1.setFillAfter(true); // 是否保留动画结束后的状态。true的话则当动画结束后，控件停留在最后的位置上。false则控件返回到原始的位置。
		animation_1.setDuration(DURATION); // 动画的持续时间

		animation_2 = AnimationUtils.loadAnimation(getActivity(),
				R.anim.scale_share);
		animation_2.setRepeatMode(Animation.REVERSE);
		animation_2.setRepeatCount(REPEAT_COUNT);
		animation_2.setFillAfter(true);
		animation_2.setDuration(DURATION);
	}

	@Override
	protected void onShow(int index) {
		super.onShow(index);
		// Only one row is visible at a time, so both branches can reuse the same three animation
		// objects.
		if (MRadarUtil.isCH(getActivity())) {
			linear_ch.setVisibility(View.VISIBLE);
			linear_en.setVisibility(View.GONE);
			// Clearing first makes the pulse restart from the beginning every time the page is
			// shown, even if a previous run is still going.
			iv_wechat.clearAnimation();
			iv_wechat.startAnimation(animation_1);
			iv_sina.clearAnimation();
			iv_sina.startAnimation(animation_3);
			iv_friends.clearAnimation();
			iv_friends.startAnimation(animation_2);
		} else {
			linear_ch.setVisibility(View.GONE);
			linear_en.setVisibility(View.VISIBLE);
			iv_facebook.clearAnimation();
			iv_facebook.startAnimation(animation_1);
			iv_instagram.clearAnimation();
			iv_instagram.startAnimation(animation_3);
			iv_twitter.clearAnimation();
			iv_twitter.startAnimation(animation_2);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_wechat:
			MobclickAgent.onEvent(getActivity(), "main_share_app_wechat");
			WeChatShare weChatShare = new WeChatShare(getActivity(), new Handler());
			// The argument is the only difference between the two WeChat targets; a new
			// WeChatShare is built per tap.
			weChatShare.shareApp(0);
			break;
		case R.id.iv_friends:
			MobclickAgent.onEvent(getActivity(), "main_share_app_friends");
			WeChatShare friendsShare = new WeChatShare(getActivity(), new Handler());
			friendsShare.shareApp(1);
			break;
		case R.id.iv_sina:
			MobclickAgent.onEvent(getActivity(), "main_share_app_sina");
			shareSina();
			break;
		case R.id.iv_facebook:
			try {
				// Any exception while building or presenting the dialog, including the cast of the
				// host activity to MainActivity, ends in the failure message instead of a crash.
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
						getActivity())
						.setLink(
								"http://share.example/aboutus/index.php?version_type=air&os_type=android&lang="
										+ MRadarUtil.getCountry(getActivity()))
						.setPicture(
								"http://share.example/aboutus/img/share.jpg")
						.setName("Instantly capture the great music").build();
				((MainActivity) getActivity()).uiHelper
						.trackPendingDialogCall(shareDialog.present());
			} catch (Exception e) {
				MRadarUtil.show(getActivity(), R.string.dofail);
			}
			break;
		case R.id.iv_twitter:
			// Results of this share arrive at this fragment's onComplete, onError and onCancel.
			Platform plat = ShareSDK.getPlatform(getActivity(), Twitter.NAME);
			plat.setPlatformActionListener(this); // 设置分享事件回调
			// 执行图文分享

			Platform.ShareParams sp = new Platform.ShareParams();
			sp.text = "Instantly capture the great music";
			// Shares whatever path the background task has stored so far.
			sp.imagePath = mImagePath;
			plat.share(sp);
			MobclickAgent.onEvent(getActivity(), "share_twitter");
			break;
		case R.id.iv_instragram:
			Platform instagram = ShareSDK.getPlatform(getActivity(),
					Instagram.NAME);
			instagram.setPlatformActionListener(this); // 设置分享事件回调

			Platform.ShareParams instagramSP = new Platform.ShareParams();
			instagramSP.imagePath = mImagePath;
			instagramSP.text = "Instantly capture the great music";
			instagram.share(instagramSP);
			MobclickAgent.onEvent(getActivity(), "share_instagram");
			break;
		}
	}

	private void getImagePath() {

		// Runs on a background task, so mImagePath stays null until it finishes; a share tapped
		// before then passes a null imagePath.
		AppMRadar.getInstance().submitTask(new Runnable() {

			@Override
			public void run() {
				String share_bg = "share_bg";
				File file = new File(CommonDefine.SD_CARD_BELLETO_IMAGE
						+ share_bg);
				// The bitmap is decoded and saved only when the file is missing, so later runs
				// reuse the file already on storage.
				if (!file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.instragram_share_bg);
					mImagePath = MRadarUtil.saveBmp(share_bg, bitmap);
				}
				// Whether or not the file was just written, the field ends up holding the fixed
				// path under the image directory.
				mImagePath = CommonDefine.SD_CARD_BELLETO_IMAGE + share_bg;
			}
		});

	}

	private void shareSina() {
		Platform sina = ShareSDK.getPlatform(getActivity(),
				SinaWeibo.NAME);

		SinaWeibo.ShareParams sina_sp = new SinaWeibo.ShareParams();
		sina_sp.imagePath = mImagePath;
		sina_sp.text = "秒搜好音乐，更多歌曲分享。  @音乐雷达，用音乐找知己的新潮空间!";
		// This listener replaces the fragment's own, so Sina results are not logged and the
		// message is shown straight from the callback.
		sina.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onCancel(Platform platform, int action) {
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> result) {
				MRadarUtil.show(getActivity(), R.string.dosuccess);
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				MRadarUtil.show(getActivity(), R.string.dofail);
			}
		});
		sina.share(sina_sp);
	}

	@Override
	public void onCancel(Platform platform, int action) {

	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
		Logger.e(TAG, "arg1:" + action + "//onComplete");
		// The message is posted to the UI thread because the callback thread is not guaranteed to
		// be it; getActivity must still be non-null when the callback arrives.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MRadarUtil.show(getActivity(), R.string.dosuccess);
			}
		});
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		// Logs the action code together with the error message before telling the user the share
		// failed.
		Logger.e(TAG, "arg1:" + action + "//" + t.getMessage());
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MRadarUtil.show(getActivity(), R.string.dofail);
			}
		});
	}
}

/*
 * Hosts five fragment screens on one oversized container and slides it so that one screen fills
 * the window: main in the middle, settings at the left edge, history at the right edge, auto at
 * the top and share at the bottom. A touch is sampled 90 ms after touch-down and turned into a
 * move along its dominant axis, while the arrow buttons call setCurrentIndex directly.
 * setCurrentIndex animates the container, and that animator's start and end callbacks tell the
 * fragments to hide and show. The shared isScroll flag blocks a new move while one is running.
 * Creation also runs a signature check against a server and a version check, and every lifecycle
 * callback is forwarded to the Facebook UI helper.
 */
package com.brirebex.musicclient.lite;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.belleto.sdk.utils.MD5;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.common.HttpHandler;
import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.downloadapp.AppDownloadJob;
import com.brirebex.musicclient.downloadapp.AppDownloadManager;
import com.brirebex.musicclient.recommend.app.AppRecommend;
import com.brirebex.musicclient.theme.ThemeObserver;
import com.brirebex.musicclient.widget.CheckVersionAsync;
import com.brirebex.musicclient.widget.MyDialog;
import com.brirebex.musicclient.widget.ThemePopWindow;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityBase implements android.view.View.OnClickListener, Animator.AnimatorListener, PopupWindow.OnDismissListener, ThemeObserver {

	/**
	 * Swipe threshold in pixels, read from a dimension resource in init; a displacement must be
	 * strictly beyond plus or minus this value to change screens.
	 */
	static int MIN_SCROLL;
	private FragmentBase fragment_main, fragment_auto, fragment_history, fragment_setting, fragment_share;
	/**
	 * Screen indices used by currentIndex, lastIndex, the switch statements and the fragments'
	 * onShow, onHide and onScrollStart arguments.
	 */
	static final int MAIN_NORMAL = 0, AUTO = 1, SHARE = 2, HISTORY = 3, SETTING = 4;
	private FrameLayout frame_auto, frame_share;
	public UiLifecycleHelper uiHelper;
	private FrameLayout frame_bg;
	/**
	 * Raw screen coordinates of the latest touch-down, which move distances are measured from.
	 */
	private float downX = 0, downY = 0;
	/**
	 * True while the container animation runs; setCurrentIndex ignores requests while it is set.
	 */
	private boolean isScroll;
	/**
	 * Set together in setCurrentIndex, so during and after an animation lastIndex is the screen
	 * being left and currentIndex the one being entered.
	 */
	private int lastIndex, currentIndex;
	private ViewPropertyAnimator viewPropertyAnimator;
	private ImageView iv_tohistory, iv_tosetting;
	private ViewPropertyAnimator viewPropertyAnimator_tosetting, viewPropertyAnimator_tohistory;
	private LinearLayout linear;
	private ImageView iv_back;
	static final int LINEAR_DURATION_LONG = 600, LINEAR_DURATION_SHORT = 400;
	private ViewPropertyAnimator viewPropertyAnimator_tonormal;
	private ImageView iv_history_back;
	private ViewPropertyAnimator viewPropertyAnimator_history_back;
	static final int BTN_DURATION = 300;
	private View view_dialog;
	/**
	 * Displacement from the touch-down point, updated on every move event and reset to zero on
	 * each new touch-down.
	 */
	private float disX, disY;
	/**
	 * Window height used by the last refresh; the layout listener compares against it to detect a
	 * resize.
	 */
	private int height = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The signature check is asynchronous, so the layout below is built first and the warning
		// dialog appears later if the server answers with status 0.
		checkSign();
		checkVersion();
		// The helper needs every lifecycle callback, so each override in this class forwards to it
		// after calling super.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	private void init() {
		Logger.e(TAG, "INIT");
		linear = (LinearLayout) findViewById(R.id.linear);
		LinearLayout linear_scroll = (LinearLayout) findViewById(R.id.linear_scroll_1);
		frame_auto = (FrameLayout) findViewById(R.id.frame_auto);
		frame_share = (FrameLayout) findViewById(R.id.frame_share);
		frame_bg = (FrameLayout) findViewById(R.id.frame_bg);
		// Global layout runs often, so refresh is only repeated when the window height differs
		// from the height recorded by the previous refresh, as after a rotation or window resize.
		frame_bg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (height != MRadarUtil.getHeight(MainActivity.this)) {
					refresh();
				}
			}
		});

		fragment_main = (FragmentBase) this.getFragmentManager().findFragmentById(R.id.fragment_main);
		fragment_history = (FragmentBase) this.getFragmentManager().findFragmentById(R.id.fragment_history);
		fragment_setting = (FragmentBase) this.getFragmentManager().findFragmentById(R.id.fragment_setting);
		fragment_share = (FragmentBase) this.getFragmentManager().findFragmentById(R.id.fragment_share);
		fragment_auto = (FragmentBase) this.getFragmentManager().findFragmentById(R.id.fragment_auto);
		view_dialog = findViewById(R.id.view_dialog);
		// Dimming overlay shown behind the theme popup
		view_dialog.setAlpha(0.0F);
		view_dialog.setVisibility(View.GONE);

		viewPropertyAnimator = linear.animate();

		// Must be read before any touch can arrive, because the move methods compare against it.
		MIN_SCROLL = getResources().getDimensionPixelSize(R.dimen.main_scroll_min);
		iv_tohistory = (ImageView) findViewById(R.id.iv_tohistory);
		iv_tohistory.setOnClickListener(this);
		iv_tosetting = (ImageView) findViewById(R.id.iv_tosetting);
		iv_tosetting.setOnClickListener(this);
		iv_history_back = (ImageView) findViewById(R.id.iv_history_back);
		iv_history_back.setOnClickListener(this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		// The activity itself listens to the container animator; its start and end callbacks drive
		// fragment hide and show and the isScroll flag.
		viewPropertyAnimator.setListener(this);
		viewPropertyAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		viewPropertyAnimator_tosetting = iv_tosetting.animate();
		viewPropertyAnimator_tosetting.setDuration(BTN_DURATION);
		viewPropertyAnimator_tosetting.setInterpolator(new LinearInterpolator());
		viewPropertyAnimator_tohistory = iv_tohistory.animate();
		viewPropertyAnimator_tohistory.setDuration(BTN_DURATION);
		viewPropertyAnimator_tohistory.setInterpolator(new LinearInterpolator());
		// View.animate() returns the same animator instance for a view on each call, so this
		// listener also applies to the iv_back.animate() calls made in setCurrentIndex.
		viewPropertyAnimator_tonormal = iv_back.animate();
		viewPropertyAnimator_tonormal.setDuration(BTN_DURATION);
		viewPropertyAnimator_tonormal.setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				iv_back.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Visibility is decided by the final alpha: a fade-out ends at 0 and the button
				// becomes GONE so it takes no touches, while a fade-in leaves it visible.
				if (iv_back.getAlpha() == 0) {
					iv_back.setVisibility(View.GONE);
				} else {
					iv_back.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		viewPropertyAnimator_tosetting.setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				iv_tosetting.setVisibility(View.VISIBLE);
				iv_tohistory.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Only the settings button's alpha is checked, so both buttons rely on
				// hideOrShowButton always animating them to the same alpha.
				if (iv_tosetting.getAlpha() == 0) {
					iv_tosetting.setVisibility(View.GONE);
					iv_tohistory.setVisibility(View.GONE);
				} else {
					iv_tosetting.setVisibility(View.VISIBLE);
					iv_tohistory.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		viewPropertyAnimator_history_back = iv_history_back.animate();
		viewPropertyAnimator_history_back.setDuration(BTN_DURATION);
		viewPropertyAnimator_history_back.setInterpolator(new LinearInterpolator());
		iv_history_back.setAlpha(0.0f);
		iv_history_back.setVisibility(View.GONE);
		viewPropertyAnimator_history_back.setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				iv_history_back.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// No else branch is needed because onAnimationStart has already made the button
				// visible for a fade-in.
				if (iv_history_back.getAlpha() == 0) {
					iv_history_back.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		// Background strip six times a 360 dp width, for example 6 × 1080 px = 6480 px at a
		// density of 3.
		int totalWidth = MRadarUtil.dip2px(this, 360) * 6;
		linear_scroll.clearAnimation();
		// Slides the strip left by its full width over three minutes, then restarts from zero,
		// forever, at constant speed.
		TranslateAnimation animation = new TranslateAnimation(0, -totalWidth, 0, 0);
		animation.setDuration(180000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		animation.setInterpolator(new LinearInterpolator());
		linear_scroll.startAnimation(animation);
		ViewGroup.LayoutParams linear_params1 = linear_scroll.getLayoutParams();
		// The strip is widened to the distance it travels so that it does not run out of content
		// during the scroll.
		linear_params1.width = totalWidth;
		linear_scroll.setLayoutParams(linear_params1);

		// Starting offset for the main screen, the same values the MAIN_NORMAL case animates to; a
		// 1080 × 1920 window gives (-540, -960).
		linear.setTranslationX(-MRadarUtil.getWidth(this) / 2);
		linear.setTranslationY(-MRadarUtil.getHeight(this) / 2);
		iv_back.setAlpha(0.0f);
		iv_back.setVisibility(View.GONE);
	}

	/**
	 * Sizes the container to 2.5 window widths by 2 window heights, so each translation target in
	 * setCurrentIndex frames one screen; for 1080 × 1920 that is 2700 × 3840.
	 */
	private void refresh() {
		height = MRadarUtil.getHeight(this);
		ViewGroup.LayoutParams params = linear.getLayoutParams();
		params.width = MRadarUtil.getWidth(this) * 5 / 2;
		params.height = MRadarUtil.getHeight(this) * 2;
		linear.setLayoutParams(params);

		// Auto and share each get one window width and half a window height, offset by half a
		// width so they line up with the main column.
		LinearLayout.LayoutParams params_auto = new LinearLayout.LayoutParams(MRadarUtil.getWidth(this), MRadarUtil.getHeight(this) / 2);
		params_auto.leftMargin = MRadarUtil.getWidth(this) / 2;
		frame_auto.setLayoutParams(params_auto);

		LinearLayout.LayoutParams params_share = new LinearLayout.LayoutParams(MRadarUtil.getWidth(this), MRadarUtil.getHeight(this) / 2);
		params_share.leftMargin = MRadarUtil.getWidth(this) / 2;
		frame_share.setLayoutParams(params_share);
	}

	/**
	 * Whether to display or hide a button
	 */
	void hideOrShowButton(boolean isShow) {
		Logger.e(TAG, "hideOrShowButton:" + isShow);
		if (isShow) {
			viewPropertyAnimator_tosetting.alpha(1.0f);
			viewPropertyAnimator_tohistory.alpha(1.0f);
		} else {
			viewPropertyAnimator_tosetting.alpha(0.0f);
			viewPropertyAnimator_tohistory.alpha(0.0f);
		}
	}

	/**
	 * Ignores -1 (no move), any request during a running animation and any request while the main
	 * fragment is searching; otherwise it records the move and starts the container animation
	 * toward that screen.
	 */
	public void setCurrentIndex(int index) {
		Logger.e(TAG, "index:" + index);
		if (index == -1 || isScroll || ((FragmentMain) fragment_main).isInSearch()) { return; }
		lastIndex = currentIndex;
		currentIndex = index;
		// The main-screen buttons fade in when arriving at main and fade out when leaving it; if
		// both indices are main, the later hide call replaces the show target.
		if (this.currentIndex == MAIN_NORMAL) {
			hideOrShowButton(true);
		}
		if (lastIndex == MAIN_NORMAL) {
			hideOrShowButton(false);
		}
		this.fragment_main.onScrollStart(currentIndex);
		if (lastIndex == SETTING) {

			iv_back.animate().setDuration(BTN_DURATION).alpha(0.0f);
		}
		// The back button is only shown on the settings screen.
		if (currentIndex == SETTING) {

			iv_back.animate().setDuration(BTN_DURATION).alpha(1.0f);
		}
		int duration = 0;
		// Moves to or from history cover a full window width instead of half, so they get the 600
		// ms duration; every other move gets 400 ms.
		if (lastIndex == HISTORY || currentIndex == HISTORY) {
			duration = LINEAR_DURATION_LONG;
		} else {
			duration = LINEAR_DURATION_SHORT;
		}
		viewPropertyAnimator.setDuration(duration);
		// Only the axis that changes is animated; for example from main to history on a 1080 px
		// wide window, X goes from -540 to -1620 while Y stays at its main value.
		switch (index) {
		case MAIN_NORMAL:
			viewPropertyAnimator.translationX(-MRadarUtil.getWidth(this) / 2);
			viewPropertyAnimator.translationY(-MRadarUtil.getHeight(this) / 2);

			break;
		case AUTO:
			viewPropertyAnimator.translationY(0);
			break;
		case SHARE:
			viewPropertyAnimator.translationY(-MRadarUtil.getHeight(this));
			break;
		case HISTORY:
			viewPropertyAnimator.translationX(-MRadarUtil.getWidth(this) * 3 / 2);
			break;
		case SETTING:
			viewPropertyAnimator.translationX(0);
			break;
		}
		Logger.e(TAG, "setCurrentIndex:" + currentIndex);
	}

	/**
	 * Passing false clears the scroll lock and drops any pending swipe check; a call whose x
	 * equals the touch-down x sets the lock instead.
	 */
	public void setEnableScroll(float x, boolean scroll) {
		if (!scroll) {
			isScroll = scroll;
			handler.removeCallbacks(runnable);
		}
		if (downX == x) {
			isScroll = true;
		}
	}

	/**
	 * change tab while scrolling is started or finished
	 */

	private void onTabSelection(boolean isShow) {
		if (isShow) {
			switch (currentIndex) {
			case AUTO:
				((FragmentHistory) fragment_history).clearData();
				fragment_auto.onShow(lastIndex);
				break;
			case SHARE:
				fragment_share.onShow(lastIndex);
				break;
			default:
				break;
			}
		} else {

			switch (lastIndex) {
			case MAIN_NORMAL:
				fragment_main.onHide(currentIndex);
				break;
			case AUTO:
				fragment_auto.onHide(currentIndex);
				break;
			case SHARE:
				fragment_share.onHide(currentIndex);
				break;
			case HISTORY:
				viewPropertyAnimator_history_back.alpha(0.0f);
				fragment_history.onHide(currentIndex);
				break;
			case SETTING:
				fragment_setting.onHide(currentIndex);
				break;
			}
			switch (currentIndex) {
			case MAIN_NORMAL:
				fragment_main.onShow(lastIndex);
				break;
			case HISTORY:
				viewPropertyAnimator_history_back.alpha(1.0f);
				fragment_history.onShow(lastIndex);
				break;
			case SETTING:
				fragment_setting.onShow(lastIndex);
				break;
			}
		}
		Logger.e(TAG, "lastindex:" + lastIndex + "///currentInde:" + currentIndex);
	}

	@Override
	public void onBackPressed() {
		// Each fragment's onBackClick returns true when it has nothing of its own to close; then
		// the task goes to the background rather than the activity being finished.
		boolean isFinish = true;
		switch (currentIndex) {
		case MAIN_NORMAL:
			isFinish = fragment_main.onBackClick();
			break;
		case AUTO:
			isFinish = fragment_auto.onBackClick();
			break;
		case SHARE:
			isFinish = fragment_share.onBackClick();
			break;
		case HISTORY:
			isFinish = fragment_history.onBackClick();
			break;
		case SETTING:
			isFinish = fragment_setting.onBackClick();
			break;
		}
		if (isFinish) {
			moveTaskToBack(true);
		}
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * A positive distance means the finger moved right; for example with MIN_SCROLL 50, a move of
	 * +80 px from main goes to settings and -80 px goes to history, while +30 px yields -1 and
	 * nothing happens.
	 */
	private boolean moveActionX(float dis) {
		int index = -1;
		switch (currentIndex) {
		case MAIN_NORMAL:
			if (dis > 0 && dis > MIN_SCROLL) {
				index = SETTING;
			} else if (dis < 0 && dis < -MIN_SCROLL) {
				index = HISTORY;
			}
			break;
		case HISTORY:
			if (dis > 0 && dis > MIN_SCROLL) {
				index = MAIN_NORMAL;
			}
			break;
		case SETTING:
			if (dis < 0 && dis < -MIN_SCROLL) {
				index = MAIN_NORMAL;
			}
			break;
		}
		setCurrentIndex(index);
		return index != -1;
	}

	/**
	 * A positive distance means the finger moved down: from main, down goes to auto and up to
	 * share; from auto only an upward move returns to main, and from share only a downward one.
	 */
	public boolean moveActionY(float dis) {
		int index = -1;
		switch (currentIndex) {
		case MAIN_NORMAL:
			if (dis > 0 && dis > MIN_SCROLL) {
				index = AUTO;
			} else if (dis < 0 && dis < -MIN_SCROLL) {
				index = SHARE;
			}
			break;
		case AUTO:
			if (dis < 0 && dis < -MIN_SCROLL) {
				index = MAIN_NORMAL;
			}
			break;
		case SHARE:
			if (dis > 0 && dis > MIN_SCROLL) {
				index = MAIN_NORMAL;
			}
			break;
		}
		setCurrentIndex(index);
		return index != -1;
	}

	public void removeCallbacks() {
		handler.removeCallbacks(runnable);
	}

	/**
	 * The axis with the larger absolute displacement decides the move, so a diagonal swipe of
	 * (+60, -90) is treated as vertical.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Math.abs(disX) > Math.abs(disY)) {
				moveActionX(disX);
			} else {
				moveActionY(disY);
			}
		};
	};

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {

			// Work is handed to the handler as a message so that the check runs on the main
			// thread's message queue.
			handler.sendEmptyMessage(0);
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Cancels a pending check from an earlier touch before measuring the new one.
			handler.removeCallbacks(runnable);
			downX = event.getRawX();
			downY = event.getRawY();
			disX = disY = 0;
			// The swipe is judged on the displacement reached 90 ms after touch-down; a move that
			// reaches the threshold later than that does not change screens.
			handler.postDelayed(runnable, 90);
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			disX = event.getRawX() - downX;
			disY = event.getRawY() - downY;
			break;
		}
		// The event is only observed here; it is always passed on so the fragments still receive
		// every touch.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_tosetting:
			setCurrentIndex(SETTING);
			break;
		case R.id.iv_history_back:
			setCurrentIndex(MAIN_NORMAL);
			break;
		case R.id.iv_back:
			setCurrentIndex(MAIN_NORMAL);
			break;
		case R.id.iv_tohistory:
			setCurrentIndex(HISTORY);
			break;
		default:
			break;
		}
	}

	@Override
	public void onAnimationStart(Animator animation) {
		Logger.e(TAG, "onAnimationStart");
		// Sets the lock at the start so that touches arriving during the animation cannot start
		// another move.
		isScroll = true;
		onTabSelection(false);
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		Logger.e(TAG, "onAnimationEnd");
		fragment_main.onScrollEnd(currentIndex);
		// The lock is cleared before showing the new screen, so the fragment's onShow can already
		// request another move.
		isScroll = false;
		onTabSelection(true);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		Logger.e(TAG, "onAnimationCancel");
		// A cancelled animation only clears the lock, without the onScrollEnd or
		// onTabSelection(true) calls an end would make.
		isScroll = false;
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		Logger.e(TAG, "onAnimationRepeat");
	}

	public void setTheme() {
		ThemePopWindow mThemePopWindow = new ThemePopWindow(this);
		mThemePopWindow.setDismissListener(this);
		mThemePopWindow.show();
		view_dialog.setVisibility(View.VISIBLE);
		// The listener is cleared because this view's animator is shared with onDismiss; a
		// leftover listener from an earlier dismiss would hide the overlay right after this
		// fade-in.
		view_dialog.animate().setDuration(BTN_DURATION).alpha(1).setListener(null);
	}

	@Override
	public void onThemeChange(int theme) {
		// A theme change can arrive before init has found the background view.
		if (frame_bg != null) {
			frame_bg.setBackgroundResource(theme);
		}
	}

	@Override
	public void onDismiss() {
		// Fades the overlay out and only then makes it GONE, so it keeps covering the screen until
		// the fade finishes.
		view_dialog.animate().setDuration(BTN_DURATION).setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				view_dialog.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		}).alpha(0);
	}

	private void checkVersion() {
		new CheckVersionAsync(this, false).getData();
	}

	private void checkSign() {
		// Nothing is sent when the computed signature is empty.
		String sign = MD5.getSign(this, getPackageName());
		if (!TextUtils.isEmpty(sign)) {

			RequestParams params = new RequestParams();
			params.add("signstring", sign);
			HttpHandler.getInstance().get("http://music.example/apptest/v2.php/signconfirm/index", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						int status = response.getInt("status");
						// Status 0 is the only answer that acts; the dialog's confirm and cancel
						// buttons both queue the download and finish this activity.
						if (status == 0) {
						
						final MyDialog dialog = new MyDialog(MainActivity.this, R.style.TransparentDialog);
						dialog.setMsg(MRadarUtil.getString(MainActivity.this, R.string.notsign));
						dialog.setListener(new MyDialog.TVOnClickListener() {

							@Override
							public void onSureListener() {
								downloadRadar();
								dialog.dismiss();
								MainActivity.this.finish();

							}

							@Override
							public void onCancelListener() {
								downloadRadar();
								dialog.dismiss();
								MainActivity.this.finish();
							}
						});
						dialog.show();
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/** Queues a download of the full app. */
	private void downloadRadar() {
		// Builds a recommendation entry for the full app, adds a download job for it and starts
		// the download by its name.
		AppRecommend app = new AppRecommend();
		app.setDownload("https://down.example/downloads/android/d_air.php");
		app.setName(MRadarUtil.getString(this, R.string.app_name));
		app.setPackage("com.brirebex.musicclient");
		AppDownloadJob job = new AppDownloadJob(this, app);
		AppDownloadManager.getInstance().addJob(job);
		AppDownloadManager.downloadApp(this, app.getName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Toast.makeText(MainActivity.this, R.string.share_fail, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Logger.i("Activity", "Success!");
			}
		});
	}
}

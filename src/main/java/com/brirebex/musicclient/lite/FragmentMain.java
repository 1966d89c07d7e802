/*
 * Drives the main recognition screen: tapping the record label asks the shared DR manager to start
 * or stop recognition, and the manager's DRListener callbacks (start, volume, search, success,
 * error, end) drive the animations and the isRecord flag. isRecord and isInSearch together decide
 * what clicks and back presses do. Page changes reported through onShow and onHide switch between
 * the normal layout and an auto layout, where a countdown replaces the record label. The fragment
 * registers as a manager listener in onCreate, before any view exists.
 */
package com.brirebex.musicclient.lite;

import android.animation.Animator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belleto.sdk.utils.BelletoUtils;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.common.InfoUtils;
import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.history.RecognizerHistory;
import com.brirebex.musicclient.database.history.SimilarMusic;
import com.brirebex.musicclient.service.DRecognizeService;
import com.brirebex.musicclient.theme.ThemeManager;
import com.brirebex.musicclient.theme.ThemeObserver;
import com.brirebex.musicclient.widget.CircleView;
import com.brirebex.musicclient.widget.RoteThread;
import com.brirebex.musicclient.widget.RoteView;
import com.brirebex.musicclient.widget.TextSearchPopWindow;
import com.brirebex.musicclient.widget.VoiceAnimThread;
import com.brirebex.musicclient.widget.VoiceAnimView;

import java.util.ArrayList;
import java.util.List;

public class FragmentMain extends FragmentBase implements View.OnClickListener, DRecognizeService.DRListener,
		ThemeObserver, TextWatcher, Animator.AnimatorListener {
	/**
	 * The countdown in tv_auto_min and tv_auto_sec is shown only while tv_record is GONE, and
	 * several callbacks test tv_record's visibility to tell auto mode from normal mode.
	 */
	private TextView tv_record, tv_auto_min, tv_auto_sec, tv_error, tv_search_edit;
	private ImageView iv_jiantou, iv_cancel, iv_circle, iv_error;
	private CircleView mCircleView;
	private RoteView mRoteView;
	private VoiceAnimView mVoiceAnimView;
	private FrameLayout frame_main, frame_record;
	private RoteThread mRoteThread;
	private VoiceAnimThread mVoiceAnimThread;
	private Animation anim_scale, anim_rote;
	/**
	 * Pixel distances: move_cancel is how far the cancel button travels, and error_move is the
	 * offset of the error icon and the record label while an error shows.
	 */
	private int move_cancel, error_move;
	/**
	 * Set only by onDRStart for a normal-type recognition and cleared by onDREnd. onClick chooses
	 * between start and stop from it, so the flag changes only after the manager calls back.
	 */
	private boolean isRecord;

	private ViewPropertyAnimator mViewPropertyAnimator, mViewPropertyAnimator_error, mViewPropertyAnimator_record;
	private TextSearchPopWindow mTextSearchPopWindow;
	private boolean isInSearch;

	/**
	 * Hides the error banner for any message; only error_runnable posts here, two seconds after
	 * showErrorInfo(true).
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			showErrorInfo(false);
		};
	};
	Runnable error_runnable = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pulse for the idle circle: it reverses forever, keeps its last frame, and is stopped
		// while recording or scrolling.
		anim_scale = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_main_circleview);
		anim_scale.setFillAfter(true);
		anim_scale.setRepeatCount(Animation.INFINITE);
		anim_scale.setRepeatMode(Animation.REVERSE);

		// Ring rotation is linear and restarting, so successive turns join without easing;
		// onDRStart and onDRSearch set its duration.
		anim_rote = AnimationUtils.loadAnimation(getActivity(), R.anim.rote_main_circleview);
		anim_rote.setFillAfter(true);
		anim_rote.setRepeatCount(Animation.INFINITE);
		anim_rote.setRepeatMode(Animation.RESTART);
		anim_rote.setInterpolator(new LinearInterpolator());
		error_move = getResources().getDimensionPixelSize(R.dimen.main_search_error_size);
		// Example: a 1920 px tall screen and a 200 px bottom dimension give 1920 / 2 - 200 = 760
		// px.
		move_cancel = MRadarUtil.getHeight(getActivity()) / 2
				- getActivity().getResources().getDimensionPixelSize(R.dimen.main_search_cancel_bottom);

		AppMRadar.getInstance().getDRManager().addListener(getClass().getSimpleName(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_main, null);
		initView();
		ThemeManager.getInstance(getActivity()).registerThemeObservers(this);
		// The popup is built once per view, inside its frame_main; onDestroyView drops it with the
		// view.
		if (mTextSearchPopWindow == null) {
			mTextSearchPopWindow = new TextSearchPopWindow(getActivity(), frame_main);
			mTextSearchPopWindow.setListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					pauseHide(true);
					isInSearch = false;
				}
			});
		}
		return rootView;
	}

	private void initView() {
		tv_record = (TextView) rootView.findViewById(R.id.tv_record);
		tv_auto_min = (TextView) rootView.findViewById(R.id.tv_auto_min);
		tv_auto_sec = (TextView) rootView.findViewById(R.id.tv_auto_sec);
		tv_record.setOnClickListener(this);
		Typeface tf = AppMRadar.getInstance().getFont();
		tv_record.setTypeface(tf);
		tv_auto_min.setTypeface(tf);
		tv_auto_sec.setTypeface(tf);
		frame_main = (FrameLayout) rootView.findViewById(R.id.frame_main);
		frame_record = (FrameLayout) rootView.findViewById(R.id.frame_record);
		tv_error = (TextView) rootView.findViewById(R.id.tv_error);
		tv_search_edit = (TextView) rootView.findViewById(R.id.tv_search_edit);
		tv_search_edit.setOnClickListener(this);
		iv_jiantou = (ImageView) rootView.findViewById(R.id.iv_jiantou);
		MRadarUtil.setTvBold(tv_auto_min);
		MRadarUtil.setTvBold(tv_auto_sec);
		MRadarUtil.setTvBold(tv_record);
		mCircleView = (CircleView) rootView.findViewById(R.id.circleview);
		mCircleView.startAnimation(anim_scale);
		mVoiceAnimView = (VoiceAnimView) rootView.findViewById(R.id.voiceview);
		iv_cancel = (ImageView) rootView.findViewById(R.id.iv_cancel);
		iv_cancel.setOnClickListener(this);
		iv_circle = (ImageView) rootView.findViewById(R.id.iv_circle);
		mRoteView = (RoteView) rootView.findViewById(R.id.roteview);

		iv_error = (ImageView) rootView.findViewById(R.id.iv_error);
		// The error icon and record label share 1000 ms animations; the cancel button moves in 300
		// ms.
		mViewPropertyAnimator_error = iv_error.animate();
		mViewPropertyAnimator_record = tv_record.animate();
		mViewPropertyAnimator_error.setDuration(1000);
		mViewPropertyAnimator_record.setDuration(1000);
		mViewPropertyAnimator = iv_cancel.animate();
		mViewPropertyAnimator.setDuration(300);
		// Starting offsets: the cancel button sits move_cancel below its layout position, and the
		// error icon sits error_move above it, which is where showErrorInfo(false) returns it.
		iv_cancel.setTranslationY(move_cancel);
		iv_error.setTranslationY(-error_move);
	}

	@Override
	protected void onScrollStart(int index) {
		super.onScrollStart(index);
		// The pulse is paused while the pager scrolls and restarted in onScrollEnd.
		mCircleView.clearAnimation();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (((MainActivity) getActivity()).getCurrentIndex() == MainActivity.MAIN_NORMAL) {
			// Re-runs the show path with -1 as the previous page; onDREnd also calls onResume
			// directly to reach this after a normal recognition ends.
			onShow(-1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the app on any page but the auto page cancels a running recognition through the
		// same path as the cancel button.
		if (((MainActivity) (getActivity())).getCurrentIndex() != MainActivity.AUTO) {
			iv_cancel.performClick();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mTextSearchPopWindow = null;
	}

	/**
	 * true restores the record frame and arrow and lets the activity show its buttons; false hides
	 * them while the text search popup is open. INVISIBLE keeps the frame's layout space, whereas
	 * the arrow is removed with GONE.
	 */
	private void pauseHide(boolean isShow) {
		if (isShow) {
			frame_record.setVisibility(View.VISIBLE);
			iv_jiantou.setVisibility(View.VISIBLE);
		} else {
			iv_jiantou.setVisibility(View.GONE);
			frame_record.setVisibility(View.INVISIBLE);
		}
		((MainActivity) getActivity()).hideOrShowButton(isShow);
	}

	@Override
	protected void onScrollEnd(int index) {
		super.onScrollEnd(index);
		mCircleView.startAnimation(anim_scale);
	}

	/**
	 * 环境查询
	 */
	protected void startAdvance() {
		// The advance record starts on every show, whether or not the network is up.
		AppMRadar.getInstance().getDRManager().startAdvanceRecord();
		// Back online with a recording saved offline: recognise it now.
		if (BelletoUtils.isNetworkEnable(getActivity()) && InfoUtils.getHistoryOfflineFile(getActivity()).exists()) {
			AppMRadar.getInstance().getDRManager().startOfflineRecognize();
		}
	}

	protected void start() {
		// Without a network only a message is shown and no start callback follows, so isRecord
		// stays false.
		if (BelletoUtils.isNetworkEnable(getActivity())) {
			AppMRadar.getInstance().getDRManager().startRecognize();
			MobclickAgent.onEvent(getActivity(), "start_record_recognize");
		} else {
			MRadarUtil.show(getActivity(), R.string.connect_error);
		}
	}

	protected void stop() {
		MobclickAgent.onEvent(getActivity(), "stop_record_recognize");
		AppMRadar.getInstance().getDRManager().stopRecognize();
	}

	protected void cancel() {
		MobclickAgent.onEvent(getActivity(), "cancel_record_recognize");
		AppMRadar.getInstance().getDRManager().cancel();
	}

	protected void cancelAnim() {
		// Reads isRecord, so callers must set it first. While recording, the cancel button
		// overshoots to 0; otherwise it swings with an anticipate curve to -move_cancel.
		if (!isRecord) {
			mViewPropertyAnimator.setInterpolator(new AnticipateInterpolator());
			mViewPropertyAnimator.translationY(-move_cancel);
		} else {
			mViewPropertyAnimator.setInterpolator(new OvershootInterpolator());
			mViewPropertyAnimator.translationY(0);
		}
	}

	/**
	 * Showing also schedules an automatic hide after 2000 ms, in place of one still pending.
	 */
	protected void showErrorInfo(boolean isShow) {
		if (isShow) {
			tv_error.setVisibility(View.VISIBLE);
			mViewPropertyAnimator_error.translationY(0);
			mViewPropertyAnimator_record.translationY(error_move);
			// Removing the pending hide first gives each new error a full two seconds; for
			// example, errors at 0 ms and 1500 ms hide at 3500 ms.
			handler.removeCallbacks(error_runnable);
			handler.postDelayed(error_runnable, 2000);
		} else {
			tv_error.setVisibility(View.GONE);
			mViewPropertyAnimator_error.translationY(-error_move);
			mViewPropertyAnimator_record.translationY(0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_record:
			((MainActivity) getActivity()).removeCallbacks();
			// The activity's removeCallbacks is called before this page check, so it runs for a
			// tap on any page; the start/stop toggle runs only on the normal page.
			if (((MainActivity) getActivity()).getCurrentIndex() == MainActivity.MAIN_NORMAL) {
				if (!isRecord)
					start();
				else
					stop();
			}
			break;
		case R.id.iv_cancel:
			// Cancels directly through the manager, without the analytics event that cancel()
			// sends; onPause, onHide and onBackClick reach this through performClick.
			AppMRadar.getInstance().getDRManager().cancel();
			break;
		case R.id.tv_search_edit:
			if (((MainActivity) getActivity()).getCurrentIndex() == MainActivity.MAIN_NORMAL) {
				isInSearch = true;
				// The popup's dismiss listener later undoes pauseHide(false) and clears
				// isInSearch.
				mTextSearchPopWindow.show();
				pauseHide(false);
			}
			break;
		}
	}

	public boolean isInSearch() {
		// A running recording counts as being in search, as does an open popup.
		return isInSearch || isRecord;
	}

	@Override
	public void onDRVolumn(double vol, long currentLength) {
		if (tv_record.getVisibility() == View.GONE) {
			// remaining time of a 90 minute recording
			int sec = 90 * 60 - (int) (currentLength / 1024 / 16);
			// Each 16384 units of currentLength count as one elapsed second. Example: 163840 gives
			// 10 s, so sec = 5390, shown as "89'" and "50\"". Past 90 minutes sec goes negative
			// and the text is left unchanged.
			if (sec >= 0) {
				int time_min = sec / 60;
				int time_sec = sec % 60;
				// Pads to two digits, so 5 minutes reads "05'".
				if (time_min < 10)
					tv_auto_min.setText("0" + time_min + "'");
				else
					tv_auto_min.setText(time_min + "'");
				if (time_sec < 10)
					tv_auto_sec.setText("0" + time_sec + "\"");
				else
					tv_auto_sec.setText(time_sec + "\"");
			}
		}
		// Maps vol onto sections 2 to 10 in 0.1 steps, with the last step split at 0.95; for
		// example, 0.55 gives 5 and anything below 0.3 gives 2.
		int section;
		if (vol < 0.3)
			section = 2;
		else if (vol < 0.4)
			section = 3;
		else if (vol < 0.5)
			section = 4;
		else if (vol < 0.6)
			section = 5;
		else if (vol < 0.7)
			section = 6;
		else if (vol < 0.8)
			section = 7;
		else if (vol < 0.9)
			section = 8;
		else if (vol < 0.95)
			section = 9;
		else
			section = 10;
		// No voice thread exists before the first onDRStart.
		if (mVoiceAnimThread != null)
			mVoiceAnimThread.setSection(section);
	}

	@Override
	protected void onShow(int lastIndex) {
		super.onShow(lastIndex);
		// Coming back from the auto page reverses what onHide(AUTO) did: the record label returns and
		// the countdown is cleared and hidden.
		if (lastIndex == MainActivity.AUTO) {
			tv_record.setVisibility(View.VISIBLE);
			tv_auto_min.setText("");
			tv_auto_sec.setText("");
			tv_auto_min.setVisibility(View.GONE);
			tv_auto_sec.setVisibility(View.GONE);
			// With this as listener, onAnimationStart makes the field visible for the fade-in and
			// onAnimationEnd keeps it visible.
			tv_search_edit.animate().alpha(1).setDuration(300).setListener(this);
		}
		iv_jiantou.animate().setDuration(300).alpha(1);
		// startAdvance runs on every show, including the onResume path.
		startAdvance();
	}

	@Override
	protected void onHide(int index) {
		super.onHide(index);
		// Leaving the page first cancels any recognition through the cancel click.
		iv_cancel.performClick();
		if (index == MainActivity.AUTO) {
			tv_record.setVisibility(View.GONE);
			tv_auto_min.setVisibility(View.VISIBLE);
			tv_auto_sec.setVisibility(View.VISIBLE);
			// Fades the search field out; onAnimationEnd sets it GONE once alpha reaches 0.
			tv_search_edit.animate().alpha(0).setDuration(300).setListener(this);
		}
		iv_jiantou.animate().setDuration(300).alpha(0);
	}

	@Override
	protected boolean onBackClick() {
		super.onBackClick();
		// A running recording takes priority: back cancels it and returns false. An open popup is
		// dismissed next, and true is returned only when neither applies.
		if (isRecord) {
			iv_cancel.performClick();
			return false;
		}
		if (isInSearch) {
			mTextSearchPopWindow.doDismiss();
			return false;
		}
		return true;
	}

	@Override
	public void onDREnd(int type) {
		// Cleared before cancelAnim, which reads it to pick the non-recording movement.
		isRecord = false;
		if (mRoteThread != null)
			mRoteThread.setIsRecord(false);
		Logger.e(TAG, "onRecognizeEnd:////onDREnd:" + type);
		// Only a normal-type end restores the cancel button, activity buttons, search field and
		// arrow, and re-runs onResume; the resets after this block apply to every type.
		if (type == RecognizerHistory.TYPE_NORMAL) {
			cancelAnim();
			((MainActivity) getActivity()).hideOrShowButton(true);
			tv_search_edit.animate().alpha(1).setDuration(300).setListener(this);
			iv_jiantou.animate().setDuration(300).alpha(1);
			onResume();
		}
		tv_record.setText("START");
		if (mVoiceAnimThread != null)
			mVoiceAnimThread.release();
		mCircleView.startAnimation(anim_scale);
		iv_circle.clearAnimation();
	}

	@Override
	public void onDRError(int code, String msg, int type) {
		Logger.e(TAG, "onDRError msg:" + msg + "//code:" + code);
		// Errors of other types are only logged.
		if (type == RecognizerHistory.TYPE_NORMAL) {
			switch (code) {
			// Each listed code selects its message; any other code shows the generic result
			// message.
			case 4004:
				tv_error.setText(R.string.main_error_init_fail);
				break;
			case 4002:
			case 4003:
			case 4019:
				tv_error.setText(R.string.main_error_http_error);
				break;
			default:
				tv_error.setText(R.string.main_error_result);
				break;
			}
			showErrorInfo(true);
		}
	}

	@Override
	public void onDRStart(int type) {
		// isRecord and the cancel button follow only normal-type starts, while the animation
		// changes below run for any type.
		if (type == RecognizerHistory.TYPE_NORMAL) {
			isRecord = true;
			cancelAnim();
			iv_jiantou.animate().setDuration(300).alpha(0);
		}
		((MainActivity) getActivity()).hideOrShowButton(false);
		tv_search_edit.animate().alpha(0).setDuration(300).setListener(this);
		iv_circle.clearAnimation();
		// One turn every 4 s while listening; onDRSearch speeds it to 1 s.
		anim_rote.setDuration(4 * 1000);
		iv_circle.startAnimation(anim_rote);
		tv_record.setText("SEARCH");
		// The previous voice thread is told to stop and is dropped before a new one starts.
		if (mVoiceAnimThread != null) {
			mVoiceAnimThread.setIsRecord(false);
			mVoiceAnimThread = null;
		}
		mCircleView.clearAnimation();
		mVoiceAnimThread = new VoiceAnimThread(mVoiceAnimView, getActivity());
		mVoiceAnimThread.start();

		if (mRoteThread != null) {
			mRoteThread.setIsRecord(false);
			mRoteThread = null;
		}
		// The rotation thread runs only in normal mode; in auto mode tv_record is GONE and none is
		// started.
		if (tv_record.getVisibility() == View.VISIBLE) {
			mRoteThread = new RoteThread(mRoteView);
			mRoteThread.start();
		}
	}

	@Override
	public void onDRSearch(int type) {
		Logger.e(TAG, "onDRSearch");
		if (type == RecognizerHistory.TYPE_NORMAL) {
			// Once searching, the voice and rotation threads stop and the ring spins faster.
			if (isRecord) {
				if (mVoiceAnimThread != null) {
					mVoiceAnimThread.release();
				}
				if (mRoteThread != null) {
					mRoteThread.setIsRecord(false);
				}
				iv_circle.clearAnimation();
				anim_rote.setDuration(1000);
				iv_circle.startAnimation(anim_rote);
			}
		}
	}

	@Override
	public void onDRSuccess(List<SimilarMusic> list, int type, String json, long offset) {
		if (type == RecognizerHistory.TYPE_NORMAL) {
			// More than one match opens the multiple-result screen, and exactly one opens the
			// single screen with the offset; an empty list opens nothing. The cast requires list
			// to be an ArrayList.
			if (list.size() > 1) {
				MobclickAgent.onEvent(getActivity(), "tomultiple_from_main");
				ActivityMultiple.toActivity(getActivity(), (ArrayList<SimilarMusic>) list);
			} else if (list.size() == 1) {
				MobclickAgent.onEvent(getActivity(), "tosingle_from_main");
				ActivitySingle.toActivity(getActivity(), list.get(0).getMusic(), true, offset);
			}
		}
	}

	@Override
	public void onThemeChange(int theme) {
		Logger.e(TAG, "onThemeChange");
		// Skipped while the views are unbound; theme is used as a color resource id.
		if (tv_record != null) {
			tv_record.setTextColor(getResources().getColor(theme));
			tv_auto_min.setTextColor(getResources().getColor(theme));
			tv_auto_sec.setTextColor(getResources().getColor(theme));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onAnimationStart(Animator animation) {
		tv_search_edit.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Fade-outs animate alpha to exactly 0, so this equality test identifies them.
		if (tv_search_edit.getAlpha() == 0)
			tv_search_edit.setVisibility(View.GONE);
		else
			tv_search_edit.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}
}

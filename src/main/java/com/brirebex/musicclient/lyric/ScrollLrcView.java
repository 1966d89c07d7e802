/*
 * A lyric view that loads the lyrics for a track, builds one row per sentence between two blank
 * spacers, and scrolls to the sentence that matches the playback time. Rows come in two forms:
 * plain tappable text for SINGLE, or selectable rows for SHARELRC whose chosen sentences, up to
 * three, are kept in map by sentence index. Callers build rows with setupLyrics or reSetupLyrics,
 * then update measures row offsets once layout is done, then scrollLyrics runs on each progress
 * tick; scrollLyrics calls update itself while heights are still zero. A touch suspends
 * highlighting and auto-scroll until a delayed task clears the touch flag through UIHandler.
 * Scroll motion comes from a Scroller that computeScroll polls on each frame.
 */
package com.brirebex.musicclient.lyric;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.lite.R;
import com.brirebex.musicclient.widget.InnerScrollView;

/**
 * 歌词显示界面
 */
public class ScrollLrcView extends InnerScrollView {
	private Context mContext;
	private Scroller mScroller;

	private static final int DEFAULTCOLOR = 0xFFFFFFFF;// 默认白色字体
	private static final int LINEARNORCOLOR = 0x00000000;// 没选中时颜色（透明色）
	private static final int LINEARSELCOLOR = 0xFF333333;// 选中颜色（灰色）

	private static final int UPDATE = 0;
	private static final int HILIGHTCOLOR = 0xffffffff;// 当前选中字体颜色
	/**
	 * Scroll duration in milliseconds, cut to 10 in mSmoothScrollBy for jumps longer than three
	 * first-row heights.
	 */
	private static final int MOVEINTERVAL = 2500;
	// Window pixels
	private int mHeightPix = 0;
	private int mWidthPix = 0;

	public static final int SINGLE = 1;// 单歌词
	public static final int SHARELRC = 2;// 分享歌词
	private OnScrollLrcClickListener mClickListener;
	private LinearLayout mLrcArea = null;
	/**
	 * Y offset of each sentence row from the first row, filled by update; null until then, which
	 * makes scrollLyrics do nothing.
	 */
	private int[] mLyricPos = null;
	private int[] mLyricHeight = null;
	/**
	 * Highlighted sentence index, -1 when none.
	 */
	private int mCurrIndex = -1;
	private LyricsBody mLrc = null;
	/**
	 * Written only by setupLyrics, so loadLyrics keeps reloading a new track until setupLyrics has
	 * run for it.
	 */
	private String mLastTrack = null;
	private boolean touch = false;
	private float downY = 0.0f, upY = 0.0f;
	private long downtime, uptime;
	private Handler handler = new Handler();
	private UpdateTask task = new UpdateTask();
	/**
	 * In single mode a tap stores the sentence index here; in share mode the row with this index
	 * is drawn selected when rows are built.
	 */
	private int index;// 分享歌词选中Item
	private int type = SINGLE;// 1：单歌词、2：分享歌词
	/**
	 * Share selection keyed by sentence index; SparseArray keeps keys ascending, so getLrcContent
	 * joins sentences in lyric order.
	 */
	private SparseArray<String> map;

	public void setClickListener(OnScrollLrcClickListener l) {
		this.mClickListener = l;
	}

	public ScrollLrcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mScroller = new Scroller(context);
		setFocusable(false);
		setSmoothScrollingEnabled(true);
		resetLrcState();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public interface OnScrollLrcClickListener {
		void onItemTextClick(String text);
	}

	class UpdateTask implements Runnable {

		@Override
		public void run() {
			// Clears the touch flag on the UI thread through UIHandler, which lets scrollLyrics
			// highlight and scroll again.
			UIHandler.sendEmptyMessage(UPDATE);
		}
	}

	private Handler UIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE:
				touch = false;
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Reloads when track is null or differs from mLastTrack, resetting offsets first; returns
	 * false whenever no lyrics are held afterward.
	 */
	public boolean loadLyrics(String track) {
		boolean res = true;

		if (track == null || !track.equals(mLastTrack)) {
			resetLrcState();

			mLrc = LyricsBody.getLyric(mContext, track);

			if (mLrc == null) {
				res = false;
			}
		} else if (mLrc == null) {
			res = false;
		}

		return res;
	}

	public String getLrcContent() {
		StringBuilder lrc = new StringBuilder();
		// Joins the selected sentences with commas and ends with a period, so {2:"a", 5:"b"} gives
		// "a,b."; the result is empty outside share mode or with nothing selected.
		if (type == SHARELRC && map != null) {
			for (int i = 0; i < map.size(); i++) {
				lrc.append(map.valueAt(i));
				if (i < (map.size() - 1)) {
					lrc.append(",");
				} else {
					lrc.append(".");
				}
			}
		}
		return lrc.toString();
	}

	/**
	 * A repeat of the current track returns true without rebuilding, whether or not lyrics were
	 * found.
	 */
	public boolean setupLyrics(String track) {
		boolean res = true;

		if (track == null) {
			res = false;
		} else {
			if (!track.equals(mLastTrack)) {
				mLastTrack = track;
				res = reSetupLyrics();
			}
		}
		return res;
	}

	public void loadEmptyLyric() {
		mLrc = null;
		reSetupLyrics();
	}

	Music track;

	public void setTrack(Music track) {
		this.track = track;
	}

	/**
	 * Rebuilds every row; in mLrcArea child 0 is the top spacer and children 1 to cnt are
	 * sentences, which is why update and scrollLyrics use index plus one.
	 */
	@SuppressLint("InflateParams")
	public boolean reSetupLyrics() {
		removeAllViews();

		mLrcArea = (LinearLayout) View.inflate(mContext,
				R.layout.lyric_body, null);
		addView(mLrcArea);

		// Add top & bottom spaces
		TextView tv = new TextView(getContext());
		// With a 1920 px screen each spacer is 240 px tall.
		tv.setHeight(mHeightPix / 8);
		tv.setWidth(mWidthPix);
		tv.setBackgroundColor(LINEARNORCOLOR);

		TextView tv2 = new TextView(getContext());
		tv2.setHeight(mHeightPix / 8);
		tv2.setWidth(mWidthPix);
		tv2.setBackgroundColor(LINEARNORCOLOR);

		mLrcArea.addView(tv, 0);

		// Fill lyrics
		if (mLrc != null) {
			// The rows are new, so no sentence is highlighted yet.
			mCurrIndex = -1;
			int cnt = mLrc.getSentenceCnt();

			for (int j = 0; j < cnt; j++) {
				final int i = j;
				TextView view;
				switch (type) {
				case SINGLE:
					view = (TextView) View.inflate(mContext,
							R.layout.lyric_sentence, null);
					view.setText(mLrc.getSentenceText(j));
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							index = i;
							if (mClickListener != null)
								mClickListener.onItemTextClick(mLrc.getSentenceText(i));
							if (mListener != null)
								mListener.onClick(ScrollLrcView.this);
						}
					});
					mLrcArea.addView(view);
					break;
				case SHARELRC:
					final LinearLayout linear = (LinearLayout) View
							.inflate(mContext, R.layout.item_lrcshare,
									null);
					mLrcArea.addView(linear);

					final ImageView iv_sel = (ImageView) linear
							.findViewById(R.id.iv_sel);
					final TextView tv_lrc = (TextView) linear
							.findViewById(R.id.tv_lrc);
					tv_lrc.setText(mLrc.getSentenceText(j));

					// An empty sentence hides the selector icon but the row can still be clicked.
					if (TextUtils.isEmpty(mLrc.getSentenceText(j))) {
						iv_sel.setVisibility(View.GONE);
					}
					// The row matching index is toggled into map through saveOrRemoveLrc and drawn
					// selected.
					if (index == j) {
						saveOrRemoveLrc(j, mLrc.getSentenceText(j));
						iv_sel.setBackgroundResource(R.drawable.lrcshare_iv_pre);
						tv_lrc.setTextColor(DEFAULTCOLOR);
						tv_lrc.setTextSize(TypedValue.COMPLEX_UNIT_SP,
								18);
						linear.setBackgroundColor(LINEARSELCOLOR);
					}
					linear.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// At most three lines can be selected for sharing
							if (map != null && map.size() == 3 && !isHasLrc(i)) {
								MRadarUtil.show(mContext,
										R.string.share_lrc_max);
							} else {
								// True means the sentence was just removed, so the row goes back
								// to its unselected look; false means it was just added.
								if (saveOrRemoveLrc(i, mLrc.getSentenceText(i))) {
									iv_sel.setBackgroundResource(R.drawable.lrcshare_iv_nor);
									tv_lrc.setTextColor(DEFAULTCOLOR);
									v.setBackgroundColor(LINEARNORCOLOR);
								} else {
									iv_sel.setBackgroundResource(R.drawable.lrcshare_iv_pre);
									tv_lrc.setTextColor(DEFAULTCOLOR);
									tv_lrc.setTextSize(
											TypedValue.COMPLEX_UNIT_SP,18);
									v.setBackgroundColor(LINEARSELCOLOR);
								}
								if (mListener != null)
									mListener.onClick(ScrollLrcView.this);
							}

						}

					});
					break;
				default:
					break;
				}

			}

			mLrcArea.addView(tv2);

		
			postDelayed(new Runnable() {

				@Override
				public void run() {

				}
			}, 1000);
			return true;
		} else {
			// No lyrics: one row shows the last error message, or the lrc_not_found string if
			// reading it throws, and the method returns false.
			TextView t = (TextView) View.inflate(mContext,
					R.layout.lyric_sentence, null);
			try{
				t.setText(LyricsBody.getLastLrcErrorMsg());
			}catch (Exception e) {
				t.setText(mContext.getResources().getString(R.string.lrc_not_found));
			}
			t.setTextColor(DEFAULTCOLOR);
			mLrcArea.addView(t);
		}

		return false;
	}

	/**
	 * Toggles a sentence in the selection and returns true when it was present and is now removed.
	 * From an empty map, (4, "x") adds and returns false; the same call again removes and returns
	 * true.
	 */
	public boolean saveOrRemoveLrc(int index, String lrc) {
		boolean isSelected = false;
		if (map == null)
			map = new SparseArray<String>();
		if (map.get(index, null) != null) {
			map.remove(index);
			isSelected = true;
		} else {
			map.put(index, lrc);
		}
		return isSelected;
	}

	public boolean isHasLrc(int index) {
		if (map != null && map.get(index, null) != null)
			return true;
		return false;
	}

	/**
	 * Must run after layout, since unmeasured rows report height 0. Offsets are running sums:
	 * heights 40, 60, 50 give positions 0, 40, 100. A missing row leaves its height at 0 and skips
	 * its offset entry.
	 */
	public void update() {
		resetLrcState();
		if (mLrc != null) {
			int cnt = mLrc.getSentenceCnt();
			mLyricPos = new int[cnt];
			mLyricPos[0] = 0;

			mLyricHeight = new int[cnt];

			int totalHeight = 0;
			for (int j = 0; j < cnt; ++j) {
				View v = mLrcArea.getChildAt(j + 1);
				if (v != null) {
					int h = v.getHeight();
					mLyricHeight[j] = h;
					totalHeight += h;
					if (j < cnt - 1) {
						mLyricPos[j + 1] = totalHeight;
					}
				}
			}
		}
	}

	/**
	 * Out-of-range indexes are ignored, and a zero height triggers update and skips this tick.
	 * When the index changes and no touch is active, the new row gets the highlight color at 18 sp
	 * and the old row's color is restored. Scrolling to destPos places the sentence one spacer
	 * height below the top edge. While touching, mCurrIndex stays unchanged, so the move happens
	 * on a later tick.
	 */
	public void scrollLyrics(int currMillisecond) {
		if (isValidLrcState()) {
			// Get current index
			int destIndex = mLrc.getCurrentIndex(currMillisecond);
			if (destIndex < 0 || destIndex > (mLyricPos.length - 1)) {
				return;
			}
			// Get dest postion
			if (mLyricHeight[destIndex] == 0 && mLrcArea != null) {
				update();
			} else {

				int destPos = mLyricPos[destIndex];

				if (mCurrIndex != destIndex) {
					if (destIndex >= 0 && !touch && mLrcArea != null) {
						TextView tv = (TextView) mLrcArea
								.getChildAt(destIndex + 1);
						if (tv != null) {
							tv.setTextColor(HILIGHTCOLOR);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
							if (mCurrIndex >= 0) {
								tv = (TextView) mLrcArea.getChildAt(mCurrIndex + 1);
								if (tv != null) {
									tv.setTextColor(DEFAULTCOLOR);
								}
							}
						}

						mSmoothScrollTo(0, destPos, 0);
						mCurrIndex = destIndex;
					}
				}
			}
		}
	}

	private OnClickListener mListener;

	/**
	 * Keeps the listener instead of passing it to View; it is called from taps and row clicks.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// Cancels a pending clear from an earlier release so touch stays set for this gesture.
			handler.removeCallbacks(task);
			downtime = System.currentTimeMillis();
			downY = e.getY();
			touch = true;
			break;
		case MotionEvent.ACTION_UP:
			// Two seconds after lifting, or after the gesture is cancelled, the posted task clears
			// touch through UIHandler, and auto-scroll starts again.
			handler.postDelayed(task, 2000);
			upY = e.getY();
			uptime = System.currentTimeMillis();
			// Counts as a tap only when under 300 ms with under 20 px of vertical movement.
			if (Math.abs(uptime - downtime)<300 && (Math.abs(upY - downY) < 20)) {
				if (mListener != null)
					mListener.onClick(this);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			handler.postDelayed(task, 2000);
			break;
		default:
			break;
		}
		return super.onTouchEvent(e);
	}

	private void resetLrcState() {
		// Do reset
		mLyricPos = null;
		mLyricHeight = null;
		mCurrIndex = -1;
		// Screen metrics are queried only while mWidthPix is still 0.
		if (mWidthPix == 0) {
			DisplayMetrics metric = new DisplayMetrics();
			WindowManager wm = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metric);

			mWidthPix = metric.widthPixels; // 屏幕宽度（像素）
			mHeightPix = metric.heightPixels; // 屏幕高度（像素）
		}
	}

	private boolean isValidLrcState() {
		if (mLrc == null || mLyricPos == null || mLyricHeight == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Deltas are taken from the Scroller's final position, not from the current scroll, so a new
	 * target continues from where the last animation ends.
	 */
	public void mSmoothScrollTo(int fx, int fy, int milli) {
		int dx = fx - mScroller.getFinalX();
		int dy = fy - mScroller.getFinalY();

		mSmoothScrollBy(dx, dy, milli);
	}

	/**
	 * With a 50 px first row, dy 200 exceeds 150 and runs in 10 ms, while dy 100 takes 2500 ms. If
	 * mLyricHeight is null or empty, the exception is swallowed and the default duration is used.
	 */
	public void mSmoothScrollBy(int dx, int dy, int milli) {
		int duration = MOVEINTERVAL;
		try {
			if (Math.abs(dy) > mLyricHeight[0] * 3) {
				duration = 10;
			}
		} catch (Exception e) {
		}
		mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx,
				dy, duration);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// While the Scroller is active, each frame applies its current position and asks for
		// another frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}
}

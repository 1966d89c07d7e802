/*
 * Compares up to five similar tracks in a horizontally centring grid, each with a similarity
 * badge. The backdrop fades to a colour taken from the selected track's album art. toActivity
 * parks the list in the app-wide temp store. onCreate reads it back and trims it to five, and when
 * it is non-empty wires the adapter and select listener, then selects item 0. Each selection
 * starts a background task that loads the cover, picks a main colour and sends fading colours
 * through ColorHandleListener, whose callbacks post to the UI thread.
 */
package com.brirebex.musicclient.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.common.ImageHandler;
import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.history.SimilarMusic;
import com.brirebex.musicclient.theme.ThemeManager;
import com.brirebex.musicclient.widget.AutoCenterHorizontalGridView;
import com.brirebex.musicclient.widget.OnSelectListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class ActivityMultiple extends ActivityBase implements OnSelectListener, ColorHandleListener, View.OnClickListener{
	private static final String FLAG = "similarMusics";
	
	/**
	 * 50 steps over 1000 ms gives a 20 ms pause per step, so a full fade lasts about one second.
	 */
	private static final int CHANGE_COLOR_REFRESH_COUNT = 50;
	private static final int CHANGE_COLOR_SUM_TIME = 1000;
	private static final int CHANGE_COLOR_REFRESH_TIME = CHANGE_COLOR_SUM_TIME / CHANGE_COLOR_REFRESH_COUNT;
	
	private View mBackground;
	private View mBgBackground;
	private AutoCenterHorizontalGridView mSimilarList;
	private TextView[] mDegreeViews;
	
	private ImageHandler mImageHandler;
	private AdapterSongList mAdapterSongList;
	private List<SimilarMusic> mSimilarMusics;
	
	/**
	 * Only the newest colour task is kept; starting another cancels this one.
	 */
	private Future mChangeColorFuture;
	/**
	 * Index of the latest selection; a colour task that finishes for any other index drops its
	 * result.
	 */
	private int mLastColorPosition;
	private int mCurrentThemeColor;
	
	private int mLastIndex = 0;
	/**
	 * mLastScale is not reset when the position changes, so the next badge starts animating from
	 * the last scale reached.
	 */
	private float mLastScale = 1.0f;
	private BroadcastReceiver mLocaleChangeReceiver;
	
	public static void toActivity(Context context, ArrayList<SimilarMusic> similarMusics) {
		// The list goes through the app's temp store instead of the intent; onCreate reads it back
		// under the same key.
		AppMRadar.getInstance().putTemp(FLAG, similarMusics);
		Intent i = new Intent(context, ActivityMultiple.class);
		context.startActivity(i);
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.out_left_to_right);	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The enter transition is set before super.onCreate and pairs with the exit transition in
		// finish().
		overridePendingTransition(R.anim.in_right_to_left,R.anim.hold);
		super.onCreate(savedInstanceState);
		mImageHandler = AppMRadar.getInstance().getImageHandler();
		setContentView(R.layout.activity_multiple);
		mSimilarMusics = (List<SimilarMusic>) AppMRadar.getInstance().getTemp(FLAG);
		// Only five badge views exist, so extra entries are removed from the end, which keeps
		// earlier indices unchanged; seven items lose index 6, then 5. The list from the store is
		// edited in place.
		if(mSimilarMusics != null && mSimilarMusics.size() > 5) {
			for(int i = mSimilarMusics.size() - 1; i >= 5; i--) {
				mSimilarMusics.remove(i);
			}
		}
		mBackground = findViewById(R.id.background);
		mBgBackground = findViewById(R.id.background_theme);
		mSimilarList = (AutoCenterHorizontalGridView) findViewById(R.id.similar_list);
		mDegreeViews = new TextView[5];
		mDegreeViews[0] = (TextView) findViewById(R.id.degree_1);
		mDegreeViews[1] = (TextView) findViewById(R.id.degree_2);
		mDegreeViews[2] = (TextView) findViewById(R.id.degree_3);
		mDegreeViews[3] = (TextView) findViewById(R.id.degree_4);
		mDegreeViews[4] = (TextView) findViewById(R.id.degree_5);
		findViewById(R.id.back).setOnClickListener(this);
		
		// The adapter and select listener exist only when there is data, so onSelect, which calls
		// mAdapterSongList, is reached only with an adapter set.
		if(mSimilarMusics != null && mSimilarMusics.size() > 0) {
			mAdapterSongList = new AdapterSongList();
			mSimilarList.setAdapter(mAdapterSongList);
			mSimilarList.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.similar_result_item_width));
			mSimilarList.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.similar_result_item_hori_space));
			mSimilarList.refreshGridView(mSimilarMusics.size());
			mSimilarList.setOnSelectListener(this);
			
			Typeface tf = AppMRadar.getInstance().getFont();
			for(int i = 0; i < mSimilarMusics.size(); i++) {
				// Badges are made visible only for existing items; the rest keep their layout
				// visibility.
				mDegreeViews[i].setVisibility(View.VISIBLE);
				mDegreeViews[i].setTypeface(tf);
			}
			// The theme colour is the fade's fallback, so it is set before the first colour task
			// starts rather than only when onStart registers this screen.
			mCurrentThemeColor = getResources().getColor(ThemeManager.getInstance(this).getTheme());
			// Selecting 0 starts the first fade. Since mLastIndex starts at 0, onSelectChange(0,
			// 0) takes the else branch and shows item 0's degree at scale 1.
			onSelect(0);
			onSelectChange(0, 0);
		}
		
		mLocaleChangeReceiver = new LocaleChangeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(mLocaleChangeReceiver, intentFilter);
	}

	@Override
	public void onThemeChange(int theme) {
		// Also becomes the fallback for later fades.
		mCurrentThemeColor = getResources().getColor(theme);
		mBgBackground.setBackgroundColor(mCurrentThemeColor);
	}

	@Override
	public void onSelect(int index) {
		// The index is recorded before the task is submitted, so the task's stale-result check
		// compares against this selection.
		mLastColorPosition = index;
		mAdapterSongList.getSelectColor(index, ActivityMultiple.this);
	}

	@Override
	public void onSelectChange(int position, float dis) {
		// A new position clears the text, drawable and animation on every other badge and only
		// records the position; the new badge is filled on the next call for that same position.
		if(position != mLastIndex) {
			for(int i = 0; i < mDegreeViews.length; i++) {
				if(i != position) {
					mDegreeViews[i].setText("");
					mDegreeViews[i].setBackgroundResource(R.drawable.similar_music_degree);
					mDegreeViews[i].clearAnimation();
				}
			}
			mLastIndex = position;
		}else {
			mDegreeViews[position].setText(mSimilarMusics.get(position).getSimilarityDegree() + "");
			mDegreeViews[position].setBackgroundResource(0);
			// dis acts as a percentage shrink: dis 20 gives scale 0.8, dis 0 full size, dis 100
			// zero.
			float newScale = (100 - dis) / 100;
			ScaleAnimation scaleAnimation = new ScaleAnimation(mLastScale, newScale, mLastScale, newScale,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// A 5 ms animation with fillAfter applies the scale almost at once and keeps it
			// afterwards.
			scaleAnimation.setDuration(5);
			scaleAnimation.setFillAfter(true);
			mDegreeViews[position].startAnimation(scaleAnimation);
			mLastScale = newScale;
		}
	}

	@Override
	public void onColorOk(final int color) {
		// This is called from the colour task's worker thread, so the change is posted to the UI
		// thread.
		mBackground.post(new Runnable() {
			
			@Override
			public void run() {
				mBackground.setBackgroundColor(color);
			}
		});
	}
	
	@Override
	public void onBgColorOk(final int color) {
		mBackground.post(new Runnable() {
			
			@Override
			public void run() {
				// The theme backdrop becomes opaque in the final colour, and the last onColorOk
				// then clears the overlay.
				mBgBackground.setBackgroundColor(color);
				mBgBackground.setAlpha(1f);
			}
		});
	}
	
	class AdapterSongList extends BaseAdapter {

		@Override
		public int getCount() {
			return mSimilarMusics != null ? mSimilarMusics.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			View mBgView;
			ImageView mMusicImage;
			TextView mTitle;
			TextView mArtist;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and reused through a ViewHolder kept in the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.item_similar_music, mSimilarList.getGridView(), false);
				holder.mBgView = convertView.findViewById(R.id.music_image_bg);
				holder.mMusicImage = (ImageView) convertView.findViewById(R.id.music_image);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				holder.mArtist = (TextView) convertView.findViewById(R.id.artist);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SimilarMusic similarMusic = mSimilarMusics.get(position);
			holder.mTitle.setText(similarMusic.getMusic().getTitle());
			holder.mArtist.setText(similarMusic.getMusic().getArtist());
			// A recycled row is reset to the default image and background before the new cover
			// loads, so it does not keep showing the earlier item's art.
			holder.mMusicImage.setImageBitmap(null);
			holder.mBgView.setBackgroundResource(R.drawable.similar_music_default);
			RequestParams requestParams = new RequestParams();
			requestParams.add("md5", similarMusic.getMusic().getMd5());
			requestParams.add("size", "mid");
			mImageHandler.displayGetImageAndSuccImage("http://music.service.example/apptest/v2.php/image/get_album", requestParams, holder.mMusicImage, 
					holder.mBgView, R.drawable.similar_music_bg);
			// The listener is set again on each bind, so a recycled row opens the track at its
			// current position.
			holder.mMusicImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SimilarMusic temp = mSimilarMusics.get(position);
					ActivitySingle.toActivity(ActivityMultiple.this, temp.getMusic(), false, 0);
					MobclickAgent.onEvent(ActivityMultiple.this, "tosingle_from_multiple");
				}

			});
			return convertView;
		}

		public void getSelectColor(final int position, final ColorHandleListener listener) {
			// cancel(true) interrupts a running task. An interrupt caught during the fade's sleep
			// ends the loop, and the final colour calls still run.
			if(mChangeColorFuture != null) {
				mChangeColorFuture.cancel(true);
			}
			mChangeColorFuture = AppMRadar.getInstance().submitTask(new Runnable() {
				@Override
				public void run() {
					RequestParams requestParams = new RequestParams();
					requestParams.add("md5", mSimilarMusics.get(position).getMusic().getMd5());
					requestParams.add("size", "mid");
					Bitmap bitmap = mImageHandler.loadImageSync("http://music.service.example/apptest/v2.php/image/get_album",requestParams);
					
					int color = MRadarUtil.getMainColor(bitmap);
					// Results for a selection that has since changed are dropped.
					if (position == mLastColorPosition) {
						// A main colour of 0 falls back to the theme colour.
						if (color == 0) {
							color = mCurrentThemeColor;
						}
						int nr = Color.red(color);
						int nb = Color.blue(color);
						int ng = Color.green(color);
						// 255 / 50 is 5 in integer division, so alpha climbs 0, 5, ..., 245 over
						// 50 steps 20 ms apart and never reaches 255 in the loop.
						int alphaStep = 255 / CHANGE_COLOR_REFRESH_COUNT;
						int alpha;
						// fade the album color in step by step; an interrupt ends the fade early
						for(int i = 0; i < CHANGE_COLOR_REFRESH_COUNT; i++) {
							alpha = alphaStep * i;
							listener.onColorOk(Color.argb(alpha, nr, ng, nb));
							try {
								Thread.sleep(CHANGE_COLOR_REFRESH_TIME);
							} catch (InterruptedException e) {
								break;
							}
						}
						// After the loop, the backdrop takes the solid colour and the overlay goes
						// back to fully transparent.
						listener.onBgColorOk(color);
						listener.onColorOk(Color.argb(0, nr, ng, nb));
					}
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(mLocaleChangeReceiver);
	}
	
	class LocaleChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Puts the current, already trimmed list back under FLAG in the temp store.
			AppMRadar.getInstance().putTemp(FLAG, mSimilarMusics);
		}
	}
}

/*
 * Shows a lyric view in share mode. It is launched with the lyric text, a scroll offset, a line
 * index and the track in its intent. onCreate binds these into the ScrollLrcView. Once the window
 * gains focus, the view is updated and scrolled to the stored offset. Tapping the share button
 * closes the screen when the view holds lyric content; otherwise it shows an empty-lyrics message.
 */
package com.brirebex.musicclient.lite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.lyric.ScrollLrcView;

public class ActivityLrcShare extends ActivityBase implements View.OnClickListener{
	
	private ScrollLrcView mScrollLrcView;
	private int mY; 
	private Music mTrack;
	
	public static void toActivity(Context context, Music track, String file, int currentTime, int index) {
		// A null track launches nothing; FLAG_ACTIVITY_NEW_TASK lets callers start this screen
		// from a context that is not an activity.
		if(track == null) {
			return;
		}
		Intent intent = new Intent(context, ActivityLrcShare.class);
		intent.putExtra("file", file);
		intent.putExtra("currentTime", currentTime);
		intent.putExtra("index", index);
		intent.putExtra("track", track);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_lrcshare);
		bindData();
	}

	@Override
	public void onThemeChange(int theme) {
	}
	
	private void bindData() {
		mScrollLrcView = (ScrollLrcView) findViewById(R.id.lyrics_view);
		String lrc = getIntent().getStringExtra("file");
		// The "currentTime" extra is kept as the vertical scroll target, with 0 when absent.
		mY = getIntent().getIntExtra("currentTime", 0);
		int index = getIntent().getIntExtra("index", 0);
		// The track is read back as a Parcelable and only stored in mTrack.
		mTrack = getIntent().getParcelableExtra("track");
		mScrollLrcView.setType(ScrollLrcView.SHARELRC);
		mScrollLrcView.setIndex(index);
		mScrollLrcView.loadLyrics(lrc);
		mScrollLrcView.setupLyrics(lrc);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Scrolling waits for window focus, when the view is on screen, and it runs again each
		// time the window regains focus.
		if(hasFocus) {
			mScrollLrcView.update();
			mScrollLrcView.mSmoothScrollTo(0, mY, 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_share:
			String lrc = mScrollLrcView.getLrcContent();
			// With no lyric content the screen stays open and only shows a message.
			if(TextUtils.isEmpty(lrc)) {
				MRadarUtil.show(getApplicationContext(), R.string.share_lrc_empty);
				return;
			}else {
				finish();
			}
			break;
		}
	}
}

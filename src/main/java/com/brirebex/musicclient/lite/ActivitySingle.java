/*
 * Shows one song: toActivity packs the song and lyric-scroll settings into the intent, and
 * onCreate reads them back, loads the album art, registers with the player and starts a
 * LyricManager for the lyrics. The play button is driven by player callbacks; showPlay is the only
 * writer of mIsPlay, and the other callbacks test the reported song against this one by md5. Every
 * lifecycle step is forwarded to UiLifecycleHelper so the share dialog's result comes back through
 * onActivityResult. onDestroy unregisters from the player and stops playback if this screen's song
 * was still playing.
 */
package com.brirebex.musicclient.lite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.common.CommonDefine;
import com.brirebex.musicclient.database.music.Music;
import com.brirebex.musicclient.lyric.LyricErrHandler;
import com.brirebex.musicclient.lyric.LyricLoadObserver;
import com.brirebex.musicclient.lyric.LyricManager;
import com.brirebex.musicclient.lyric.ScrollLrcView;
import com.brirebex.musicclient.player.PlayerListener;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.share.ShareHandler;
import com.brirebex.musicclient.widget.HeaderStretchObserver;
import com.brirebex.musicclient.widget.NScrollView;
import com.brirebex.musicclient.widget.PlayProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 单曲界面：专辑图、播放、歌词、歌手、歌词纠错和分享
 */
public class ActivitySingle extends ActivityBase implements View.OnClickListener, PlayerListener,
		LyricLoadObserver, HeaderStretchObserver, ScrollLrcView.OnScrollLrcClickListener {

	/**
	 * Keys shared by toActivity and onCreate; a key changed on only one side makes onCreate read
	 * its default instead.
	 */
	private static final String TO_MUSIC = "toMusic";
	private static final String IS_AUTO_SCROLL = "isAutoScroll";
	private static final String START_TIME = "startTime";

	private Music mMusic;
	private PlayerManager mPlayerManager;
	private LyricManager mLyricManager;
	private NScrollView mScrollView;
	private ScrollLrcView mLyricsView;
	private ImageView mPlay;
	private PlayProgressBar mProgress;
	private View mHeaderCover;
	private View mControlLayout;
	private View mLrcProgress;
	private boolean mIsPlay = false;
	/** Tracks the Facebook share dialog that ShareHandler presents and gets its result back. */
	private UiLifecycleHelper mUiHelper;

	/**
	 * From a recognition isAutoScroll is true and offset is the matched position in ms, so the
	 * lyrics scroll in time from there; other callers pass false and 0.
	 */
	public static void toActivity(Context context, Music music, boolean isAutoScroll, long offset) {
		Intent i = new Intent(context, ActivitySingle.class);
		// onCreate reads this back with getSerializableExtra, so the song travels as a
		// Serializable.
		i.putExtra(TO_MUSIC, music);
		i.putExtra(IS_AUTO_SCROLL, isAutoScroll);
		i.putExtra(START_TIME, offset);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built with a null session callback; share results are handled in onActivityResult
		// instead, and the helper must exist before the lifecycle calls that follow.
		mUiHelper = new UiLifecycleHelper(this, null);
		mUiHelper.onCreate(savedInstanceState);
		// Must come before the findViewById calls, which return null without the inflated layout.
		setContentView(R.layout.activity_single);
		// The intent must carry the song: a missing extra leaves mMusic null and fails at the
		// first getTitle below.
		mMusic = (Music) getIntent().getSerializableExtra(TO_MUSIC);
		mScrollView = (NScrollView) findViewById(R.id.all_content);
		mLyricsView = (ScrollLrcView) findViewById(R.id.lyrics_view);
		mPlay = (ImageView) findViewById(R.id.play);
		mProgress = (PlayProgressBar) findViewById(R.id.progress);
		mHeaderCover = findViewById(R.id.header_cover);
		mControlLayout = findViewById(R.id.control_layout);
		mLrcProgress = findViewById(R.id.info_progress);
		ImageView albumImage = (ImageView) findViewById(R.id.album_image);
		// The header stretches on a pull and its cover fades meanwhile.
		mScrollView.setHeader(findViewById(R.id.header_under));
		mScrollView.setImageView(albumImage);
		mScrollView.setHeaderStretchObserver(this);
		((TextView) findViewById(R.id.title)).setText(mMusic.getTitle());
		((TextView) findViewById(R.id.artist)).setText(mMusic.getArtist());
		RequestParams requestParams = new RequestParams();
		// The song's md5 identifies the album image to fetch; "big" asks for the large size.
		requestParams.add("md5", mMusic.getMd5());
		requestParams.add("size", "big");
		AppMRadar.getInstance().getImageHandler().displayGetImage(
				"http://music.service.example/apptest/v2.php/image/get_album", requestParams, albumImage);
		// One listener serves all five controls, and onClick tells them apart by view id.
		for (int id : new int[] { R.id.back, R.id.artist, R.id.play, R.id.lrc_err, R.id.share }) {
			findViewById(id).setOnClickListener(this);
		}
		mPlayerManager = AppMRadar.getInstance().getPlayerManager();
		// Paired with unRegisterListener in onDestroy; the track callbacks below keep the play
		// button and mIsPlay current.
		mPlayerManager.registerListener(this);
		mLyricsView.setClickListener(this);
		// A missing START_TIME means 0 and a missing IS_AUTO_SCROLL means false; setTrack then
		// begins the lyric load, reported back through onLoadStart, onLoadSucc and onLoadFail.
		mLyricManager = new LyricManager(getIntent().getLongExtra(START_TIME, 0), mLyricsView, this,
				getIntent().getBooleanExtra(IS_AUTO_SCROLL, false));
		mLyricManager.setTrack(mMusic);
	}

	/**
	 * True from the start of this screen's song until it pauses, stops, fails or another song
	 * starts; AppMRadar closes screens that are not playing first.
	 */
	public boolean isPlay() {
		return mIsPlay;
	}

	/**
	 * 显示歌词部分
	 */
	public void showLyc() {
		// Scrolls the content until the control bar's top reaches the top of the scroll view.
		mScrollView.smoothScrollTo(0, mControlLayout.getTop());
	}

	@Override
	public void onThemeChange(int theme) {
		// theme is a color resource id; this also runs on the first registration in onStart, after
		// onCreate has set mControlLayout.
		mControlLayout.setBackgroundColor(getResources().getColor(theme));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.artist:
			ActivityArtist.toActivity(this, mMusic, mMusic.getAlbum());
			break;
		case R.id.play:
			// Starting from here replaces the whole playlist with just this song; the icon is not
			// changed here but waits for onTrackStart or onTrackPause.
			if (mIsPlay) {
				mPlayerManager.pause();
			} else {
				List<Music> playlist = new ArrayList<Music>();
				playlist.add(mMusic);
				mPlayerManager.setPlaylist(playlist);
				mPlayerManager.play();
			}
			break;
		case R.id.lrc_err:
			new LyricErrHandler(this, mMusic, null).show(mControlLayout);
			break;
		case R.id.share:
			ShareHandler shareHandler = new ShareHandler(this, mMusic, null);
			shareHandler.initFacebook(mUiHelper, this);
			shareHandler.show(mControlLayout);
			break;
		}
	}

	@Override
	public void onItemTextClick(String text) {
		// The lyric file is named by the song's md5 under the lyric folder; the current scroll
		// offset and line index go along with it.
		ActivityLrcShare.toActivity(this, mMusic, CommonDefine.SD_CARD_BELLETO_LYRIC + mMusic.getMd5() + ".lrc",
				mLyricsView.getScrollY(), mLyricsView.getIndex());
	}

	@Override
	public void onHeaderStretch(int per) {
		// per runs as a percentage, so 50 gives an alpha of 0.5.
		mHeaderCover.setAlpha(per / 100f);
	}

	@Override
	public void onLoadSucc() {
		mLrcProgress.setVisibility(View.GONE);
	}

	@Override
	public void onLoadFail() {
		mLrcProgress.setVisibility(View.GONE);
	}

	@Override
	public void onLoadStart() {
		mLrcProgress.setVisibility(View.VISIBLE);
	}

	private void showPlay(boolean isPlay) {
		mIsPlay = isPlay;
		// The icon shows what the next tap does: pause while playing, play otherwise.
		mPlay.setImageResource(isPlay ? R.drawable.btn_pause : R.drawable.btn_play);
	}

	private boolean isThisMusic(Music music) {
		// Songs match on md5; TextUtils.equals also counts two null md5s as equal.
		return music != null && TextUtils.equals(music.getMd5(), mMusic.getMd5());
	}

	@Override
	public void onTrackProgress(long progress) {
		// The duration check avoids dividing by zero, and the long math runs before the cast:
		// 30000 ms into a 120000 ms song gives 30000*100/120000 = 25.
		long duration = mPlayerManager.getCurrentMusicDuration();
		if (mIsPlay && duration > 0) {
			mProgress.setProgress((int) (progress * 100 / duration));
		}
	}

	@Override
	public void onTrackBuffering(int percent) {
	}

	@Override
	public void onTrackPreparing(Music music) {
	}

	@Override
	public void onTrackPrepared(Music music) {
	}

	@Override
	public void onTrackStart(Music music) {
		// A start of a different song sets this screen to not playing.
		showPlay(isThisMusic(music));
	}

	@Override
	public void onTrackResume(Music music) {
		showPlay(isThisMusic(music));
	}

	// Only one song plays at a time, so a pause, stop or error of any song means this one is not
	// playing.
	@Override
	public void onTrackPause(Music music) {
		showPlay(false);
	}

	@Override
	public void onTrackStop(Music music) {
		showPlay(false);
	}

	@Override
	public void onTrackCached(Music music) {
	}

	@Override
	public boolean onTrackError(int error, Music track) {
		showPlay(false);
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mUiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUiHelper.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a share result reaches this callback, which answers with a toast for failure or
		// success.
		mUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Toast.makeText(ActivitySingle.this, R.string.share_fail, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Toast.makeText(ActivitySingle.this, R.string.share_succ, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUiHelper.onDestroy();
		mLyricManager.closeAutoScrollLrc();
		// Unregistering before stop keeps the stop callback away from this closing screen; mIsPlay
		// still holds the last state for the check below.
		mPlayerManager.unRegisterListener(this);
		// A closed screen takes its song with it.
		if (mIsPlay) {
			mPlayerManager.stop();
		}
	}
}

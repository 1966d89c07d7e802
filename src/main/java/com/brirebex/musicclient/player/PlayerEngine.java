/*
 * Plays one Music track at a time through a MediaPlayer subclass, picking a local file, a direct
 * stream, or a download-while-playing cache file, and reports progress, buffering, state changes
 * and errors to a single PlayerListener. The public play, pause, stop and seek methods act on
 * mCurrentMediaPlayer, and each new track replaces it after the old one is released. A worker
 * thread resolves the source, sets the data source and starts asynchronous preparation. The
 * MediaPlayer callbacks then seek to the saved position and start or hold playback according to
 * mPlayAfterPrepare. The no-argument Handler needs a Looper on the constructing thread, which also
 * runs the 200 ms progress task.
 */
package com.brirebex.musicclient.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.common.CommonDefine;
import com.brirebex.musicclient.common.HttpHandler;
import com.brirebex.musicclient.common.Logger;
import com.brirebex.musicclient.database.music.Music;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.LinkedList;

public class PlayerEngine {
    public static final String TAG = "PlayerEngine";

    /**
     * Source modes chosen per track by getPlayTrackType: stream only, play the cached .mp3 file,
     * or download into a .dat cache file while playing from it.
     */
    private static final int TYPE_ONLINE_ONLY = 0;
    private static final int TYPE_NATIVE = 1;
    private static final int TYPE_ONLINE_CACHE = 2;
    private InternalMediaPlayer mCurrentMediaPlayer;

    /**
     * When true, tracks without a cached .mp3 use TYPE_ONLINE_CACHE. It affects only players
     * created after the change, because the type is fixed in the InternalMediaPlayer constructor.
     */
    private boolean mIsDownloadWhilePlay = true;

    // ERROR Define
    public static final int ERROR_NONE = 0;
    /**
     * Error codes passed through handleError to PlayerListener.onTrackError; ERROR_NONE is also
     * sent when the URL lookup returns "error".
     */
    public static final int ERROR_INVALID_URL = 1;
    public static final int ERROR_DATA_SOURCE = 2;
    public static final int ERROR_IO = 3;
    public static final int ERROR_UNKNOWN = 4;
    public static final int ERROR_NO_SONG = 5;

    /**
     * Limits for bursts of what == -1 in onError. A first failure, or one more than
     * FAIL_TIME_FRAME ms after the window opened, resets the count to 1. Within the window the
     * third failure takes the early-return path.
     */
    private static final int ACCEPTABLE_FAIL_NUMBER = 2;
    private static final long FAIL_TIME_FRAME = 1000;

    public void setIsDownloadWhilePlay(boolean isDownloadWhilePlay) {
        this.mIsDownloadWhilePlay = isDownloadWhilePlay;
    }

    /**
     * Reposts itself every 200 ms on mHandler and sends onTrackProgress only while playing. The
     * loop ends the first time it runs with mCurrentMediaPlayer null.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mCurrentMediaPlayer != null) {
                if (mPlayerListener != null) {
                    if (isPlaying()) {
                        int position = mCurrentMediaPlayer
                                .doGetPosition();
                        mPlayerListener.onTrackProgress(position);
                    }

                }
                mHandler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Player status listener for update ui
     * <p>
     * {@link PlayerListener } is implemented by instances which want to receive
     * notifications on status changes of the PlayerEngine.
     */
    private PlayerListener mPlayerListener;

    /**
     * Timestamps of errors the listener did not handle; handleError keeps only the latest five.
     */
    private LinkedList<Long> mErrorTime = new LinkedList<Long>();

    private Handler mHandler;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so mUpdateTimeTask and
     * CheckBufferSizeTask run on the thread that built the engine.
     */
    public PlayerEngine() {
        mHandler = new Handler();
    }

    /**
     * Builds a fresh player when forced, when none exists, or when Music.equals says the track
     * differs, and reports onTrackStart. Otherwise it resumes the current player and reports
     * onTrackResume, so play(a, false) twice on a paused track only resumes it.
     */
    public void play(Music music, boolean forcePlayOnline) {
        if (forcePlayOnline
                || mCurrentMediaPlayer == null
                || !music.equals(mCurrentMediaPlayer.mTrack)) {
            if (mCurrentMediaPlayer != null) {
                // Releasing first sets mReleased, so the old worker thread stops its download, and
                // a fully cached file gets moved to its .mp3 name.
                mCurrentMediaPlayer.doRelease();
                mCurrentMediaPlayer = null;
            }
            if (mPlayerListener != null) {
                mPlayerListener.onTrackStart(music);
            }
            mCurrentMediaPlayer = new InternalMediaPlayer(music);
            mCurrentMediaPlayer.doPlay();
        } else {
            if (mPlayerListener != null) {
                mPlayerListener.onTrackResume(music);
            }
            mCurrentMediaPlayer.doPlay();
        }
        // Restarts progress polling, which stops by itself once mCurrentMediaPlayer becomes null.
        mHandler.postDelayed(mUpdateTimeTask, 200);
    }

    /**
     * Always builds a new player, even for the same track, so playback begins at the given offset
     * in ms once preparation ends.
     */
    public void playFromPosition(int position, Music music) {
        if (mCurrentMediaPlayer != null) {
            mCurrentMediaPlayer.doRelease();
            mCurrentMediaPlayer = null;
        }
        if (mPlayerListener != null) {
            mPlayerListener.onTrackStart(music);
        }
        mCurrentMediaPlayer = new InternalMediaPlayer(music);
        // Must be set before doPlay, because onPrepared seeks to mPosition after preparation.
        mCurrentMediaPlayer.mPosition = position;
        mCurrentMediaPlayer.doPlay();
        mHandler.postDelayed(mUpdateTimeTask, 200);
    }

    public void pause() {
        if (mCurrentMediaPlayer != null) {
            mCurrentMediaPlayer.doPause();
            if (mPlayerListener != null) {
                mPlayerListener.onTrackPause(mCurrentMediaPlayer.mTrack);
            }
        }
    }

    public void stop() {
        if (mCurrentMediaPlayer != null) {
            // The listener is told before release, while mTrack is still reachable through
            // mCurrentMediaPlayer.
            if (mPlayerListener != null) {
                mPlayerListener.onTrackStop(mCurrentMediaPlayer.mTrack);
            }
            mCurrentMediaPlayer.doStop();
            mCurrentMediaPlayer.doRelease();
            mCurrentMediaPlayer = null;
        }
    }

    public void setPlayerEngineListener(PlayerListener playerEngineListener) {
        this.mPlayerListener = playerEngineListener;
    }

    public void seekTo(long ms) {
        if (mCurrentMediaPlayer != null) {
            // Narrowed to int milliseconds; doSeekTo ignores it while a seek is pending or before
            // preparation.
            mCurrentMediaPlayer.doSeekTo((int) ms);
        }
    }

    public long getDuration() {
        if (mCurrentMediaPlayer == null) {
            return 0;
        }
        // Prefers the duration stored on the Music record when it is positive. The player's value
        // is the fallback and is 0 until prepared.
        if (mCurrentMediaPlayer.mTrack != null
                && mCurrentMediaPlayer.mTrack.getDuration() > 0) {
            return mCurrentMediaPlayer.mTrack.getDuration();
        }
        return mCurrentMediaPlayer.doGetDuration();
    }

    public long getPosition() {
        if (mCurrentMediaPlayer == null) {
            return 0;
        }
        return mCurrentMediaPlayer.doGetPosition();
    }

    public boolean isPlaying() {
        return mCurrentMediaPlayer != null && mCurrentMediaPlayer.isPlaying();
    }

    private int getPlayTrackType(Music music) {
        int playType;
        // An existing .mp3 for the track's md5 wins over both online modes, whatever
        // mIsDownloadWhilePlay says.
        if (isHasCache(music)) {
            playType = TYPE_NATIVE;
        } else if (mIsDownloadWhilePlay) {
            playType = TYPE_ONLINE_CACHE;
        } else {
            playType = TYPE_ONLINE_ONLY;
        }
        return playType;
    }

    public boolean isPreparing() {
        return false;
    }

    /**
     * Notifies the listener; if it doesn't handle the error, the error time is recorded.
     */
    public void handleError(int error, Music currentTrack, String errorMessage) {
        boolean isHandled = false;
        if (mPlayerListener != null) {
            isHandled = mPlayerListener.onTrackError(error, currentTrack);
        }
        if (!isHandled) {
            // Drops the oldest entry once five are held, so the list never holds more than five
            // timestamps.
            if (mErrorTime.size() >= 5) {
                mErrorTime.remove();
            }
            mErrorTime.add(System.currentTimeMillis());
        }
    }

    public static String getCachePath(String md5) {
        // Partial download target; doRelease renames it to the getMusicPath name once the whole
        // body was written.
        return CommonDefine.SD_CARD_BELLETO_CACHE + md5 + ".dat";
    }

    public static String getMusicPath(String md5) {
        return CommonDefine.SD_CARD_BELLETO_CACHE + md5 + ".mp3";
    }

    public boolean isHasCache(Music music) {
        // Only the final .mp3 counts as a cache hit; a leftover .dat file does not.
        File file = new File(getMusicPath(music.getMd5()));
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * @return url for music stream
     */
    public String getStreamUrl(String musicSig) {
        RequestParams params = new RequestParams();
        params.put("md5sum", musicSig);

        // Blocking call made from the OnLinePlayTask worker thread. There, an empty result means
        // no song and "error" means no network.
        String urlMusic = HttpHandler.getInstance().getSync("https://api.player.example/v4/playurl", params);
        return urlMusic;
    }

    /**
     * Worker thread that plays a cached track from its file, or resolves the stream URL and then
     * either streams it directly or downloads it into the cache file while playing from that file.
     */
    private class OnLinePlayTask extends Thread {

        private InternalMediaPlayer mMediaPlayer;
        private Music mMusic;
        private int mType;
        private String mUrl;

        private File mCacheFile;
        /**
         * checkPrepare measures how far mBufferSize has run past mBreakSize; mTotalSize is the
         * Content-Length set in bufferMusic.
         */
        private int mBreakSize;
        private int mBufferSize;
        private int mTotalSize;

        public OnLinePlayTask(InternalMediaPlayer mediaPlayer, Music music,
                              int trackPlayingType) {
            mMediaPlayer = mediaPlayer;
            mMusic = music;
            mType = trackPlayingType;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public boolean checkPrepare() {
            // True once more than 100 KB lie past mBreakSize or the whole body is buffered. For
            // example, with mBreakSize 0, 102401 bytes pass and 102400 do not.
            return mBufferSize - mBreakSize > 100 * 1024 || mBufferSize == mTotalSize;
        }

        public void prepareAgain() {
            // Resets the player and prepares again from the cache file, moving mState back through
            // IDLE, INITIALIZED and PREPARING. Skipped once the player is released, and
            // data-source failures go to handleError.
            if (!mMediaPlayer.mReleased) {
                try {
                    mMediaPlayer.reset();
                    mMediaPlayer.mState = InternalMediaPlayer.STATE_IDLE;
                    mMediaPlayer.setDataSource(mCacheFile.getAbsolutePath());
                    mMediaPlayer.mState = InternalMediaPlayer.STATE_INITIALIZED;
                    if (!mMediaPlayer.mReleased && mPlayerListener != null) {
                        mPlayerListener.onTrackPreparing(mMusic);
                    }
                    mMediaPlayer.prepareAsync();
                    mMediaPlayer.mState = InternalMediaPlayer.STATE_PREPARING;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!mMediaPlayer.mReleased) {
                        handleError(ERROR_DATA_SOURCE, mMusic, "prepareAgain" + e.toString());
                    }
                }
            }
        }

        @Override
        public void run() {
            // Uses the local .mp3 path for TYPE_NATIVE, otherwise a blocking URL lookup. The
            // release check after it covers a track switch during the lookup.
            mUrl = mType == TYPE_NATIVE ? getMusicPath(mMusic.getMd5())
                    : getStreamUrl(mMusic.getMd5());
            Logger.i("sssss", "Play url:" + mUrl);
            if (mMediaPlayer.mReleased) {
                return;
            }

            // A null or empty URL means the lookup found no song.
            if (TextUtils.isEmpty(mUrl)) {
                if (!mMediaPlayer.mReleased) {
                    handleError(ERROR_NO_SONG, mMusic, "can't get stream url");
                }
                return;
            }
            if (mUrl.equals("error")) {
                if (!mMediaPlayer.mReleased) {
                    handleError(ERROR_NONE, mMusic, "no net");
                }
                return;
            }

            // Native files and plain streams go straight to MediaPlayer; the cache mode downloads
            // the URL itself into the .dat file.
            if (mType == TYPE_ONLINE_ONLY || mType == TYPE_NATIVE) {
                try {
                    mMediaPlayer.setDataSource(mUrl);
                    mMediaPlayer.mState = InternalMediaPlayer.STATE_INITIALIZED;
                    if (!mMediaPlayer.mReleased && mPlayerListener != null) {
                        mPlayerListener.onTrackPreparing(mMusic);
                    }
                    // Asynchronous preparation ends in onPrepared, which continues from mPosition.
                    mMediaPlayer.prepareAsync();
                    mMediaPlayer.mState = InternalMediaPlayer.STATE_PREPARING;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!mMediaPlayer.mReleased) {
                        handleError(ERROR_DATA_SOURCE, mMusic, "TYPE_ONLINE_ONLY " + e.toString());
                    }
                }

            } else {
                String cachePath = PlayerEngine.getCachePath(mMusic.getMd5());
                mCacheFile = new File(cachePath);
                bufferMusic();
            }
        }

        /**
         * Streams the URL body into the cache file in 2048-byte chunks and reports a buffering
         * percent after each chunk. Preparation from the file starts once more than 200 KB, or the
         * whole body, is written. The loop also ends on release, which leaves mFullyCached false
         * so doRelease does not move a partial file.
         */
        private void bufferMusic() {
            InputStream is = null;
            RandomAccessFile randomAccessFile = null;
            try {
                byte[] buffer = new byte[2048];
                URL url = new URL(mUrl);

                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(5000);
                conn.connect();
                // getContentLength returns -1 when the length is unknown; that case is reported as
                // an invalid URL because the file cannot be presized.
                mTotalSize = conn.getContentLength();
                is = conn.getInputStream();
                randomAccessFile = new RandomAccessFile(mCacheFile, "rw");
                if (mTotalSize < 0) {
                    if (!mMediaPlayer.mReleased) {
                        handleError(ERROR_INVALID_URL, mMusic, "ERROR_INVALID_URL");
                    }
                    return;
                }

                // Presizes the file to the full length; MediaPlayer reads it while it is still
                // being filled.
                randomAccessFile.setLength(mTotalSize);

                int bufferedSize = 0;
                boolean hasPrepared = false;

                int len;
                while ((len = is.read(buffer)) != -1 && !mMediaPlayer.mReleased) {
                    randomAccessFile.write(buffer, 0, len);
                    bufferedSize += len;
                    mBufferSize = bufferedSize;
                    // Widened to long before multiplying so large bodies don't overflow int; for
                    // example, 1048576 of 4194304 bytes gives 25.
                    int percent = (int) ((long) bufferedSize * 100 / mTotalSize);
                    // Called directly from this worker thread, so onTrackBuffering arrives here
                    // and not only from MediaPlayer.
                    mMediaPlayer.onBufferingUpdate(mMediaPlayer, percent);
                    // Start preparing once enough data has been written to the cache file
                    if (!hasPrepared && (bufferedSize > 200 * 1024 || bufferedSize == mTotalSize)) {
                        // hasPrepared makes setDataSource run once, since calling it on an already
                        // initialized player throws.
                        hasPrepared = true;
                        try {
                            mMediaPlayer.setDataSource(mCacheFile.getAbsolutePath());
                            mMediaPlayer.mState = InternalMediaPlayer.STATE_INITIALIZED;
                            if (!mMediaPlayer.mReleased && mPlayerListener != null) {
                                mPlayerListener.onTrackPreparing(mMusic);
                            }
                            mMediaPlayer.prepareAsync();
                            mMediaPlayer.mState = InternalMediaPlayer.STATE_PREPARING;
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (!mMediaPlayer.mReleased) {
                                handleError(ERROR_DATA_SOURCE, mMusic, "TYPE_NATIVE_ONLY " + e.toString());
                            }
                            return;
                        }
                    }
                }
                // For example, a 3 MB body with a release after 1 MB leaves bufferedSize short of
                // mTotalSize, so the file is not marked complete.
                if (bufferedSize == mTotalSize) {
                    mMediaPlayer.mFullyCached = true;
                }

            } catch (UnknownHostException e) {
                // An unresolvable host is reported as an invalid URL; other I/O failures are
                // reported as ERROR_IO.
                e.printStackTrace();
                if (!mMediaPlayer.mReleased) {
                    handleError(ERROR_INVALID_URL, mMusic, "");
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!mMediaPlayer.mReleased) {
                    handleError(ERROR_IO, mMusic, e.toString());
                }

            } finally {
                // Close an InputStream
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Close a RandomAccessFile
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        }

    }

    /**
     * Checks the task every 2000 ms on mHandler until checkPrepare passes, then calls prepareAgain
     * once.
     */
    private class CheckBufferSizeTask implements Runnable {
        public OnLinePlayTask mTask;

        public CheckBufferSizeTask(OnLinePlayTask task) {
            mTask = task;
        }

        public void run() {
            if (mTask.checkPrepare()) {
                mTask.prepareAgain();
            } else {
                mHandler.postDelayed(this, 2000);
            }
        }
    }

    /**
     * A MediaPlayer that acts as its own listener for each callback and tracks the platform state
     * machine in mState, because MediaPlayer does not expose its state. The do* wrappers check
     * mState so calls that are invalid in the current state are skipped.
     */
    private class InternalMediaPlayer extends MediaPlayer implements
            MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnSeekCompleteListener {

        public static final int STATE_IDLE = 0;
        public static final int STATE_INITIALIZED = 1;
        public static final int STATE_PREPARING = 2;
        public static final int STATE_PREPARED = 3;
        public static final int STATE_STARTED = 4;
        public static final int STATE_PAUSED = 5;
        public static final int STATE_STOPPED = 6;
        public static final int STATE_COMPLETED = 7;

        public Music mTrack;
        public int mState;
        /**
         * Target offset in ms for the seek done in onPrepared; doSeekTo and onSeekComplete update
         * it.
         */
        public int mPosition;
        /**
         * Tells onSeekComplete whether to start after preparation; doPlay sets it and doPause and
         * doStop clear it.
         */
        public boolean mPlayAfterPrepare;
        /**
         * True from a seekTo until onSeekComplete, blocking further doSeekTo calls.
         */
        public boolean mSeeking;
        /**
         * Volatile because the worker thread reads it to drop its work after doRelease runs on
         * another thread.
         */
        public volatile boolean mReleased = false;
        /**
         * Set by the worker once the whole body is written; doRelease checks it.
         */
        public boolean mFullyCached = false;
        public int mType;
        public OnLinePlayTask mTask;
        /**
         * Count and window start for what == -1 errors in onError.
         */
        private long mTimesFailed;
        private long mLastFailTime;

        public InternalMediaPlayer(Music music) {
            mTrack = music;
            // The type is fixed here, so a later cache file or setting change applies only to the
            // next player.
            mType = getPlayTrackType(mTrack);
            setAudioStreamType(AudioManager.STREAM_MUSIC);
            setOnPreparedListener(this);
            setOnBufferingUpdateListener(this);
            setOnCompletionListener(this);
            setOnErrorListener(this);
            setOnSeekCompleteListener(this);
            mState = STATE_IDLE;
        }

        /**
         * mPlayAfterPrepare is set before anything else so that onSeekComplete starts playback
         * once preparation ends; only IDLE with no task still running starts one, and only PAUSED
         * resumes.
         */
        public void doPlay() {
            mPlayAfterPrepare = true;
            switch (mType) {
                case TYPE_ONLINE_ONLY:
                case TYPE_NATIVE:
                case TYPE_ONLINE_CACHE: {
                    // While a task is alive and fetching this track, doPlay only sets
                    // mPlayAfterPrepare.
                    if (mState == STATE_IDLE && (mTask == null || !mTask.isAlive())) {
                        mTask = new OnLinePlayTask(InternalMediaPlayer.this,
                                mTrack, mType);
                        mTask.start();
                    } else if (mState == STATE_PAUSED) {
                        start();
                        mState = STATE_STARTED;
                    }
                    break;
                }

            }
        }

        public void doRelease() {
            // mReleased is set first so the worker thread and callbacks stop touching this player.
            // After release the object must not be reused.
            mReleased = true;
            mState = STATE_IDLE;
            reset();
            release();

            // Move a fully downloaded cache file to its final music path
            if (mFullyCached) {
                String cachePath = PlayerEngine.getCachePath(mTrack.getMd5());
                File cache = new File(cachePath);
                if (cache.exists()) {
                    String path = PlayerEngine.getMusicPath(mTrack.getMd5());
                    File music = new File(path);
                    if (!music.exists()) {
                        // Skipped when an .mp3 already exists; only a successful rename fires
                        // onTrackCached.
                        boolean success = cache.renameTo(music);
                        if (success && mPlayerListener != null) {
                            mPlayerListener.onTrackCached(mTrack);
                        }
                    }
                }
            }
        }

        public void doPause() {
            // Clearing this first means a pause during preparation leaves the track PAUSED at
            // mPosition when onSeekComplete runs.
            mPlayAfterPrepare = false;
            if (mState == STATE_STARTED) {
                switch (mType) {
                    case TYPE_ONLINE_ONLY:
                    case TYPE_NATIVE:
                    case TYPE_ONLINE_CACHE: {
                        try {
                            pause();
                            mState = STATE_PAUSED;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                }
            }
        }

        public void doStop() {
            mPlayAfterPrepare = false;
            // Only STARTED or PAUSED players are stopped; other states just lose the pending
            // autoplay.
            if (mState == STATE_STARTED || mState == STATE_PAUSED) {
                switch (mType) {
                    case TYPE_ONLINE_ONLY:
                    case TYPE_NATIVE:
                    case TYPE_ONLINE_CACHE: {
                        try {
                            stop();
                            mState = STATE_STOPPED;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                    }

                }
            }
        }

        public void doSeekTo(int ms) {
            // Ignored while an earlier seek is pending or before preparation. mPosition is set at
            // once and again in onSeekComplete.
            if (mSeeking) {
                return;
            }
            if (mState == STATE_PREPARED || mState == STATE_STARTED
                    || mState == STATE_PAUSED) {
                try {
                    mSeeking = true;
                    seekTo(ms);
                    mPosition = ms;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        public int doGetDuration() {
            int duration = 0;
            // Returns 0 outside PREPARED, STARTED and PAUSED, where getDuration is not valid.
            if (mState == STATE_PREPARED || mState == STATE_STARTED
                    || mState == STATE_PAUSED) {
                try {
                    duration = getDuration();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return duration;
        }

        public int doGetPosition() {
            int position = 0;
            // Same state gate as doGetDuration, so the position is 0 before preparation and after
            // a stop.
            if (mState == STATE_PREPARED || mState == STATE_STARTED
                    || mState == STATE_PAUSED) {
                try {
                    position = getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return position;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // At the end of a track the player stops progress polling, sends onTrackStop, releases
            // itself (moving a finished cache file) and clears the engine's current player, so the
            // next play builds a new one.
            if (!mReleased) {
                mState = STATE_COMPLETED;
                mHandler.removeCallbacks(mUpdateTimeTask);
                if (mPlayerListener != null) {
                    mPlayerListener.onTrackStop(mTrack);
                }
                doStop();
                doRelease();
                mCurrentMediaPlayer = null;
            }
        }

        @Override
        public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
            if (!mReleased) {
                if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                    handleError(ERROR_UNKNOWN, mTrack, "extra " + extra);
                } else {
                    if (what == -1) {
                        long cur = System.currentTimeMillis();
                        if (cur - mLastFailTime > FAIL_TIME_FRAME) {
                            mTimesFailed = 1;
                            mLastFailTime = cur;
                        } else {
                            mTimesFailed++;
                            if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
                                handleError(ERROR_UNKNOWN, mTrack, "MediaPlayer Error " + what + " extra " + extra);
                                return true;
                            }
                        }

                    }
                    handleError(ERROR_UNKNOWN, mTrack, "MediaPlayer Error " + what + " extra " + extra);
                }
            }
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (!mReleased) {
                mState = STATE_PREPARED;
                if (mPlayerListener != null) {
                    mPlayerListener.onTrackPrepared(mTrack);
                }
                mSeeking = true;
                mp.seekTo(mPosition);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            mPosition = mp.getCurrentPosition();
            mSeeking = false;
            // Only the seek that follows preparation, with the state still PREPARED, starts or
            // parks the player. Later seeks just update mPosition and clear mSeeking.
            if (mState == STATE_PREPARED) {
                if (mPlayAfterPrepare) {
                    mp.start();
                    mState = STATE_STARTED;
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    mHandler.postDelayed(mUpdateTimeTask, 200);
                } else {
                    mState = STATE_PAUSED;
                    mHandler.removeCallbacks(mUpdateTimeTask);
                }
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (!mReleased && mPlayerListener != null) {
                mPlayerListener.onTrackBuffering(percent);
            }
        }

    }

}

/*
 * Owns the playlist, the selected index and the repeat mode, and drives a PlayerEngine that
 * reports back to it as its listener. Each engine callback is packed into a Message and posted to
 * a Handler, which passes it to every registered PlayerListener. Clients reach the instance
 * through PlayBinder. The selection is -1 when nothing is chosen; stepping wraps at both ends, and
 * removals shift the index so it keeps following the same track. onCreate builds the list,
 * listener set and engine, so it must run before any other method.
 */
package com.brirebex.musicclient.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.brirebex.musicclient.database.music.Music;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlayerService extends Service implements PlayerListener {

    /**
     * Repeat modes read by next(boolean) and prev(boolean) to decide how the selection moves
     * before playing.
     */
    public static final int ORDER_ALL = 0X0000;
    public static final int REPEAT_ALL = 0x0001;
    public static final int REPEAT_RANDOM = 0X0002;
    public static final int REPEAT_CURRENT = 0x0003;

    public static final String TAG_WIFI_LOCK = "MusicRadar";

    /**
     * Message codes for the handler below; they only need to be distinct from each other.
     */
    private final int ON_TRACK_START = 0x0000;
    private final int ON_TRACK_PAUSE = 0x0001;
    private final int ON_TRACK_STOP = 0x0002;
    private final int ON_TRACK_RESUME = 0x0003;
    private final int ON_TRACK_ERROR = 0x0004;
    private final int ON_TRACK_CACHE = 0x0005;
    private final int ON_TRACK_PREPARE = 0x0006;
    private final int ON_TRACK_PREPARING = 0x0007;
    private final int ON_TRACK_BUFFERING = 0x0008;
    private final int ON_TRACK_PROGRESS = 0x0009;

    public List<PlayerListener> mListeners;

    /**
     * Set to this in onCreate and handed out by PlayBinder.
     */
    private PlayerService mPlayerService;
    private WifiManager.WifiLock mWifiLock;
    private PlayerEngine mPlayerEngine;
    private List<Music> mPlaylist;
    private int mCurRepeatMode = ORDER_ALL;
    /**
     * Index into mPlaylist, or -1 when nothing is selected.
     */
    private int mSelected = -1;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, if it was
        // started.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, but each one returns the same service instance.
        return new PlayBinder();
    }

    @Override
    public void onCreate() {
        mPlayerService = this;
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(TAG_WIFI_LOCK);
        // Not reference-counted, so one release undoes any number of acquires.
        mWifiLock.setReferenceCounted(false);
        mListeners = new ArrayList<>();
        mPlaylist = new ArrayList<>();
        mPlayerEngine = new PlayerEngine();
        mPlayerEngine.setPlayerEngineListener(this);
    }

    /**
     * A listener equal to one already registered is ignored.
     */
    public void registerListener(PlayerListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterListener(PlayerListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Engine callbacks are posted to the handler instead of being delivered directly, so listeners
     * hear them on the handler's thread, in the order they were posted.
     */
    @Override
    public void onTrackProgress(long progress) {
        // The long is boxed into obj; the handler turns it back into a long through toString and
        // parseLong.
        handler.obtainMessage(ON_TRACK_PROGRESS, progress).sendToTarget();
    }

    @Override
    public void onTrackStart(Music track) {
        handler.obtainMessage(ON_TRACK_START, track).sendToTarget();
    }

    @Override
    public void onTrackStop(Music track) {
        handler.obtainMessage(ON_TRACK_STOP, track).sendToTarget();
    }

    @Override
    public void onTrackResume(Music track) {
        handler.obtainMessage(ON_TRACK_RESUME, track).sendToTarget();
    }

    @Override
    public void onTrackPause(Music track) {
        handler.obtainMessage(ON_TRACK_PAUSE, track).sendToTarget();
    }

    @Override
    public void onTrackBuffering(int progress) {
        // The buffering value travels in arg1.
        handler.obtainMessage(ON_TRACK_BUFFERING, progress, 0).sendToTarget();
    }

    @Override
    public void onTrackPreparing(Music track) {
        handler.obtainMessage(ON_TRACK_PREPARING, track).sendToTarget();
    }

    @Override
    public void onTrackPrepared(Music track) {
        handler.obtainMessage(ON_TRACK_PREPARE, track).sendToTarget();
    }

    @Override
    public boolean onTrackError(int extra, Music track) {
        // Always returns false to the engine; the listeners' own return values are discarded by
        // the handler.
        handler.obtainMessage(ON_TRACK_ERROR, extra, 0, track).sendToTarget();
        return false;
    }

    @Override
    public void onTrackCached(Music track) {
        handler.obtainMessage(ON_TRACK_CACHE, track).sendToTarget();
    }

    public List<Music> getPlaylist() {
        return mPlaylist;
    }

    public void setPlaylist(List<Music> playlist) {
        // Keeps the caller's list itself and leaves mSelected as it is; getSelectedIndex clamps it
        // later if the new list is shorter.
        this.mPlaylist = playlist;
    }

    /**
     * Does nothing on an empty list. Order, repeat-all and repeat-current modes all step back one
     * place; random mode picks any index. play() then starts the selection.
     */
    public void prev(boolean isSkip) {
        if (mPlaylist.isEmpty()) return;

        switch (mCurRepeatMode) {
            case ORDER_ALL:
            case REPEAT_ALL:
                prev();
                break;
            case REPEAT_CURRENT:
                prev();
                break;
            case REPEAT_RANDOM:
                random();
                break;
        }

        play();
    }

    /**
     * Example in REPEAT_ALL with 3 tracks: selection 2 wraps to 0 and track 0 plays. Random may
     * pick the same index again. A mode value outside the four constants leaves the selection
     * unchanged.
     */
    public void next(boolean isSkip) {
        if (mPlaylist.isEmpty()) return;

        switch (mCurRepeatMode) {
            case ORDER_ALL:
            case REPEAT_ALL:
                next();
                break;
            case REPEAT_CURRENT:
                // The current track plays again; with none selected yet, the first one plays.
                if (mSelected == -1) next();
                break;
            case REPEAT_RANDOM:
                random();
                break;
        }

        mPlayerEngine.play(getSelectedMusic(), isSkip);
    }

    public void setRepeatMode(int mode) {
        // The value is not checked against the four mode constants.
        mCurRepeatMode = mode;
    }

    public int getRepeatMode() {
        return mCurRepeatMode;
    }

    public void play() {
        // The first play without a selection starts at index 0; on an empty list the engine is
        // handed a null track.
        if (!mPlaylist.isEmpty() && mSelected == -1) {
            mSelected = 0;
        }
        mPlayerEngine.play(getSelectedMusic(), false);
    }

    public void pause() {
        if (mPlayerEngine != null) {
            mPlayerEngine.pause();
        }
    }

    public void stop() {
        if (mPlayerEngine != null) {
            mPlayerEngine.stop();
        }
    }

    public boolean isPlaying() {
        return mPlayerEngine.isPlaying();
    }

    public long getCurrentMusicDuration() {
        return mPlayerEngine.getDuration();
    }

    public boolean isEmpty() {
        return mPlaylist.size() == 0;
    }

    /**
     * Empties the list in place, so a caller still holding it from getPlaylist sees it emptied
     * too.
     */
    public void clear() {
        mPlaylist.clear();
        mSelected = -1;
    }

    public boolean select(int index) {
        boolean isSuccess = false;
        // Valid range is 0 to size-1; anything else leaves the selection unchanged and returns
        // false.
        if (!isEmpty() && index >= 0 && index <= mPlaylist.size() - 1) {
            mSelected = index;
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Example with 3 tracks: selection 0 becomes -1 and wraps to 2. From -1 it drops to -2 and
     * also wraps to the last track.
     */
    public void prev() {
        if (!isEmpty()) {
            mSelected--;
            if (mSelected < 0) mSelected = mPlaylist.size() - 1;
        }
    }

    /**
     * From -1 (nothing selected) the selection moves to 0; from the last index it wraps to 0.
     */
    public void next() {
        if (!isEmpty()) {
            if (mSelected == mPlaylist.size() - 1) {
                mSelected = 0;
            } else {
                mSelected++;
            }
        }
    }

    public void random() {
        if (!isEmpty()) {
            // A new Random is made on every call; the result is uniform over 0 to size-1.
            mSelected = new Random().nextInt(mPlaylist.size());
        }
    }

    /**
     * Writes the clamped value back. Example: selection 5 after the list is swapped for one of 3
     * tracks becomes 2; an empty list resets it to -1.
     */
    public int getSelectedIndex() {
        if (isEmpty()) mSelected = -1;
        if (mSelected > mPlaylist.size() - 1) mSelected = mPlaylist.size() - 1;
        return mSelected;
    }

    public Music getSelectedMusic() {
        Music track = null;
        // Null when the list is empty or nothing is selected.
        if (!isEmpty() && getSelectedIndex() >= 0) {
            track = mPlaylist.get(getSelectedIndex());
        }
        return track;
    }

    public boolean addMusic(Music music) {
        boolean isAdd = false;
        // Duplicates are found with Music.equals through contains; adding one returns false and
        // changes nothing.
        if (!mPlaylist.contains(music)) {
            mPlaylist.add(music);
            isAdd = true;
        }
        return isAdd;
    }

    /**
     * Scans the whole list and is true if any track's md5 matches; an empty or null md5 gives
     * false, and tracks with an empty md5 never match.
     */
    public boolean isInList(String md5) {
        boolean isIn = false;
        if (!TextUtils.isEmpty(md5)) {
            for (int i = 0; i < mPlaylist.size(); i++) {
                String trackMd5 = mPlaylist.get(i).getMd5();
                if (!TextUtils.isEmpty(trackMd5) && trackMd5.equals(md5)) {
                    isIn = true;
                }
            }
        }
        return isIn;
    }

    public int size() {
        return mPlaylist == null ? 0 : mPlaylist.size();
    }

    public Music getMusic(int index) {
        return mPlaylist.get(index);
    }

    /**
     * Returns the first matching position, or -1 when md5 is empty or not found.
     */
    public int getMusicIndex(String md5) {
        int index = -1;
        if (!TextUtils.isEmpty(md5)) {
            int size = mPlaylist.size();
            for (int i = 0; i < size; i++) {
                if (mPlaylist.get(i).getMd5().equals(md5)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Out-of-range positions are ignored. Example: selection 2 and removing 1 gives 1, still the
     * same track; removing the selected track 2 moves the selection to 1, the track before it;
     * removing 0 while 0 is selected leaves -1.
     */
    public void remove(int position) {
        if (mPlaylist != null && position < mPlaylist.size() && position >= 0) {
            if (mSelected >= position) {
                mSelected--;
            }
            mPlaylist.remove(position);
        }
    }

    /**
     * indexOf and remove both act on the first track equal to music.
     */
    public void remove(Music music) {
        if (mPlaylist.contains(music)) {
            // Removing an earlier item shifts the selection down so it follows the same track;
            // removing the selected one leaves it on the next track, or the last at the end.
            if (mPlaylist.indexOf(music) < mSelected) {
                mSelected--;
            }
            mPlaylist.remove(music);
            if (mSelected >= mPlaylist.size()) {
                mSelected--;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the engine when the system tears the service down.
        stop();
    }

    /**
     * Made with no explicit Looper, so it uses the looper of the thread that constructs the
     * service; the system constructs Android services on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ON_TRACK_START:
                    Music trackStart = (Music) msg.obj;
                    for (final PlayerListener listener : mListeners) {
                        listener.onTrackStart(trackStart);
                    }
                    break;
                case ON_TRACK_PAUSE:
                    Music trackPause = (Music) msg.obj;
                    for (final PlayerListener listener : mListeners) {
                        listener.onTrackPause(trackPause);
                    }
                    break;
                case ON_TRACK_STOP:
                    Music trackStop = (Music) msg.obj;
                    for (final PlayerListener listener : mListeners) {
                        listener.onTrackStop(trackStop);
                    }
                    break;
                case ON_TRACK_RESUME:
                    Music trackResume = (Music) msg.obj;
                    for (final PlayerListener listener : mListeners) {
                        listener.onTrackResume(trackResume);
                    }
                    break;
                case ON_TRACK_ERROR:
                    Music track = (Music) msg.obj;
                    // The engine's error detail arrives in arg1 and the failing track in obj.
                    int extra = msg.arg1;
                    for (final PlayerListener listener : mListeners) {
                        listener.onTrackError(extra, track);
                    }
                    break;
                case ON_TRACK_CACHE:
                    Music trackCache = (Music) msg.obj;
                    for (final PlayerListener listener : mListeners) {
                        listener.onTrackCached(trackCache);
                    }
                    break;
                case ON_TRACK_PREPARE:
                    Music trackPrepared = (Music) msg.obj;
                    for (final PlayerListener listener : mListeners) {
                        listener.onTrackPrepared(trackPrepared);
                    }
                    break;
                case ON_TRACK_PREPARING:
                    Music trackPreparing = (Music) msg.obj;
                    for (final PlayerListener listener : mListeners) {
                        listener.onTrackPreparing(trackPreparing);
                    }
                    break;
                case ON_TRACK_BUFFERING:
                    int progress = msg.arg1;
                    for (final PlayerListener listener : mListeners) {
                        listener.onTrackBuffering(progress);
                    }
                    break;
                case ON_TRACK_PROGRESS:
                    long trackProg = Long.parseLong(msg.obj.toString());
                    for (final PlayerListener listener : mListeners) {
                        listener.onTrackProgress(trackProg);
                    }
                    break;
            }
        }
    };

    public class PlayBinder extends Binder {
        public PlayerService getPlayService() {
            // Hands out the service instance itself, which only works for clients in the same
            // process.
            return PlayerService.this.mPlayerService;
        }
    }
}

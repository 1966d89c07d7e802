/*
 * Keeps one shared client that binds to PlayerService and forwards playback and playlist calls to
 * it once the binding completes. getInstance creates the instance on first use, and asks for a
 * bind with BIND_AUTO_CREATE on any call made while no service reference is held. Listeners
 * registered before the connection arrives are queued and handed to the service in
 * onServiceConnected. While unbound, every forwarding method does nothing, and getters return a
 * neutral fallback: null, 0, -1, false, or true for isEmpty.
 */
package com.brirebex.musicclient.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brirebex.musicclient.database.music.Music;

import java.util.ArrayList;
import java.util.List;

public class PlayerManager implements ServiceConnection {

    /**
     * Queue of listeners registered while unbound; null when nothing is queued and again after the
     * connection replays it.
     */
    public List<PlayerListener> mListeners;

    private static PlayerManager mInstance = null;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every method
     * checks it before forwarding.
     */
    private PlayerService mPlayerService;
    /**
     * Context from the first getInstance call; the bind itself uses each caller's own context.
     */
    private Context mContext;

    private PlayerManager(Context context) {
        this.mContext = context;
    }

    /**
     * Each call made before the connection arrives issues another bindService, even while an
     * earlier bind is still pending.
     */
    public static synchronized PlayerManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PlayerManager(context);
        }

        if (mInstance.mPlayerService == null) {
            Intent playService = new Intent(context, PlayerService.class);
            context.bindService(playService, mInstance, Context.BIND_AUTO_CREATE);
        }

        return mInstance;
    }

    /**
     * While unbound, the listener is queued instead, and an equal listener already queued is not
     * added twice.
     */
    public void registerListener(PlayerListener listener) {
        if (mPlayerService != null) {
            mPlayerService.registerListener(listener);
        } else {
            if (mListeners == null) {
                mListeners = new ArrayList<>();
            }

            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * Also removes a listener still sitting in the pre-connection queue.
     */
    public void unRegisterListener(PlayerListener listener) {
        if (mPlayerService != null) {
            mPlayerService.unRegisterListener(listener);
        } else if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Returns the service's own list object, so changes made through it change the live queue.
     */
    public List<Music> getPlaylist() {
        return mPlayerService != null ? mPlayerService.getPlaylist() : null;
    }

    public void setPlaylist(List<Music> playlist) {
        if (mPlayerService != null) {
            mPlayerService.setPlaylist(playlist);
        }
    }

    public void clearPlaylist() {
        if (mPlayerService != null) {
            mPlayerService.clear();
        }
    }

    /**
     * Moves the service's selection back one place, wrapping to the last track, without starting
     * playback.
     */
    public void prev(boolean isSkip) {
        if (mPlayerService != null) {
            mPlayerService.prev();
        }
    }

    /**
     * Moves the service's selection forward one place, wrapping to the first track, without
     * starting playback.
     */
    public void next(boolean isSkip) {
        if (mPlayerService != null) {
            mPlayerService.next();
        }
    }

    public void setRepeatMode(int mode) {
        if (mPlayerService != null) {
            mPlayerService.setRepeatMode(mode);
        }
    }

    public int getRepeatMode() {
        return mPlayerService != null ? mPlayerService.getRepeatMode() : 0;
    }

    public void play() {
        if (mPlayerService != null) {
            mPlayerService.play();
        }
    }

    public void pause() {
        if (mPlayerService != null) {
            mPlayerService.pause();
        }
    }

    public void stop() {
        if (mPlayerService != null) {
            mPlayerService.stop();
        }
    }

    public boolean isEmpty() {
        return mPlayerService == null || mPlayerService.isEmpty();
    }

    public void clear() {
        if (mPlayerService != null) {
            mPlayerService.clear();
        }
    }

    public boolean select(int index) {
        return mPlayerService != null && mPlayerService.select(index);
    }


    /**
     * Same call as prev(boolean): only the selection moves and playback is not started.
     */
    public void prev() {
        if (mPlayerService != null) {
            mPlayerService.prev();
        }
    }


    /**
     * Unlike next(boolean), this advances according to the repeat mode and starts playing the new
     * selection.
     */
    public void next() {
        if (mPlayerService != null) {
            mPlayerService.next(false);
        }
    }


    public int getSelectedIndex() {
        return mPlayerService != null ? mPlayerService.getSelectedIndex() : -1;
    }


    public Music getSelectedMusic() {
        return mPlayerService != null ? mPlayerService.getSelectedMusic() : null;
    }

    public boolean addMusic(Music music) {
        return mPlayerService != null && mPlayerService.addMusic(music);
    }


    public boolean isInList(String md5) {
        return mPlayerService != null && mPlayerService.isInList(md5);
    }


    public int size() {
        return mPlayerService != null ? mPlayerService.size() : 0;
    }

    public Music getMusic(int index) {
        return mPlayerService != null ? mPlayerService.getMusic(index) : null;
    }

    public int getMusicIndex(String md5) {
        return mPlayerService != null ? mPlayerService.getMusicIndex(md5) : -1;
    }


    public long getCurrentMusicDuration() {
        return mPlayerService != null ? mPlayerService.getCurrentMusicDuration() : 0;
    }


    public void remove(int position) {
        if (mPlayerService != null) {
            mPlayerService.remove(position);
        }
    }

    public boolean isPlaying() {
        return mPlayerService != null && mPlayerService.isPlaying();
    }

    public void remove(Music music) {
        if (mPlayerService != null) {
            mPlayerService.remove(music);
        }
    }

    /**
     * The cast holds only for the PlayBinder returned by PlayerService.onBind. The queued
     * listeners are replayed and the queue is dropped, so later registrations go straight to the
     * service.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mPlayerService = ((PlayerService.PlayBinder) service).getPlayService();

        if (mListeners != null) {
            for (PlayerListener listener : mListeners) {
                mPlayerService.registerListener(listener);
            }
            mListeners.clear();
            mListeners = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later calls become no-ops until a getInstance call binds again; listeners registered
        // meanwhile are queued anew.
        mPlayerService = null;
    }
}

/*
 * Callbacks PlayerEngine sends as a track is prepared, played, paused, stopped or cached, or
 * fails. Returning true from onTrackError keeps PlayerEngine from recording the error time.
 */
package com.brirebex.musicclient.player;

import com.brirebex.musicclient.database.music.Music;

public interface PlayerListener {
    public void onTrackProgress(final long progress);

    public void onTrackBuffering(int percent);

    public void onTrackPreparing(Music music);

    public void onTrackPrepared(Music music);

    public void onTrackStart(Music music);

    public void onTrackResume(Music music);

    public void onTrackPause(Music music);

    public void onTrackStop(Music music);

    public void onTrackCached(Music music);

    public boolean onTrackError(int error, Music track);

}

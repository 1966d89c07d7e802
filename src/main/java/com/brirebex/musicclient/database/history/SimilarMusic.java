/*
 * OrmLite entity linking one history to one Music with a similarity percentage. Both foreign
 * fields are auto-refreshed, so a queried row comes back with its Music and history loaded.
 */
package com.brirebex.musicclient.database.history;

import com.belleto.sdk.utils.BelletoMusicTrack;
import com.j256.ormlite.field.DatabaseField;
import com.brirebex.musicclient.database.music.Music;

import java.io.Serializable;

public class SimilarMusic  implements Serializable{
	public static final String ID = "_id";
	public static final String MUSIC = "music";
	public static final String SIMILARITY_DEGREE = "similarityDegree";
	public static final String RECOGNIZER_HISTORY = "recognizerHistory";
	@DatabaseField(columnName = ID, generatedId = true)
	private int id;
	/**
	 * Only the Music id is stored in this column; auto-refresh reads the other fields from the
	 * Music table.
	 */
	@DatabaseField(columnName = MUSIC, foreign = true, foreignAutoRefresh = true)
	private Music music;
	/**
	 * Whole percentage, as filled in by getSimilarMusic.
	 */
	@DatabaseField(columnName = SIMILARITY_DEGREE)
	private int similarityDegree;
	/**
	 * Back-reference that RecognizerHistory's foreign collection is built from.
	 */
	@DatabaseField(columnName = RECOGNIZER_HISTORY, foreign = true, foreignAutoRefresh = true)
	private RecognizerHistory recognizerHistory;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSimilarityDegree() {
		return similarityDegree;
	}

	public void setSimilarityDegree(int similarityDegree) {
		this.similarityDegree = similarityDegree;
	}

	public Music getMusic() {
		return music;
	}

	public void setMusic(Music music) {
		this.music = music;
	}

	public RecognizerHistory getRecognizerHistory() {
		return recognizerHistory;
	}

	public void setRecognizerHistory(RecognizerHistory recognizerHistory) {
		this.recognizerHistory = recognizerHistory;
	}
	
	/**
	 * Builds an unsaved SimilarMusic with no history set; BelletoDBHelper.insertHistory sets the
	 * history before saving. The rating is scaled to an int percentage that is cut off, not
	 * rounded: 0.876 becomes 87.
	 */
	public static SimilarMusic getSimilarMusic(BelletoMusicTrack track){
		Music music = new Music();
		music.setAlbum(track.getAlbum());
		music.setArtist(track.getArtist());
		music.setMd5(track.getMd5());
		music.setTitle(track.getName());
		
		SimilarMusic sm = new SimilarMusic();
		sm.setMusic(music);
		sm.setSimilarityDegree((int)(track.getRating()*100.0));
		return sm;
			
	}

}

/*
 * Singleton OrmLite helper for the "brirebex" database. It holds recognition histories, the
 * SimilarMusic rows each history owns, Music rows shared across histories by md5, and search
 * history. DAOs are fetched lazily and cached until close, which also drops the singleton so the
 * next getInstance builds a new helper. SQL errors are only printed, and the affected methods then
 * return null or 0.
 */
package com.brirebex.musicclient.database.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.brirebex.musicclient.database.music.Music;

import java.sql.SQLException;
import java.util.List;

public class BelletoDBHelper extends OrmLiteSqliteOpenHelper {

	private static BelletoDBHelper mHelper = null;
	private Dao<RecognizerHistory, Integer> mHistoryDao;
	private Dao<SimilarMusic, Integer> mSimilarMusicDao;
	private Dao<Music, Integer> mMusicDao;
	private Dao<SearchHistory, Integer> mSearchHistoryDao;

	/**
	 * Database "brirebex", schema version 1. onUpgrade does nothing, so raising the version
	 * keeps the old tables unchanged.
	 */
	private BelletoDBHelper(Context context) {
		super(context, "brirebex", null, 1);
	}

	public synchronized static BelletoDBHelper getInstance(Context context) {
		if (mHelper == null) {
			mHelper = new BelletoDBHelper(context);
		}
		return mHelper;
	}

	/**
	 * Runs when the database file is first created. The four tables share one try block, so a
	 * failure skips the tables after it and is only printed.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, RecognizerHistory.class);
			TableUtils.createTable(connectionSource, Music.class);
			TableUtils.createTable(connectionSource, SimilarMusic.class);
			TableUtils.createTable(connectionSource, SearchHistory.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource, int i, int i2) {

	}

	/**
	 * Clears the cached DAOs so they are fetched again after reopening. super.close runs only
	 * while the singleton is set, so a second close only clears fields.
	 */
	@Override
	public synchronized void close() {
		mSimilarMusicDao = null;
		mMusicDao = null;
		mHistoryDao = null;
		mSearchHistoryDao = null;
		if (mHelper != null) {
			super.close();
			mHelper = null;
		}
	}

	/**
	 * Returns null if getDao throws; the same holds for the other two lazy getters.
	 */
	public Dao<SimilarMusic, Integer> getDao_Similar() {
		if (mSimilarMusicDao == null) {
			try {
				mSimilarMusicDao = getDao(SimilarMusic.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mSimilarMusicDao;
	}

	public Dao<RecognizerHistory, Integer> getDao_Recognize() {
		if (mHistoryDao == null) {
			try {
				mHistoryDao = getDao(RecognizerHistory.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mHistoryDao;
	}
	
	public Dao<Music, Integer> getDao_music() {
		if (mMusicDao == null) {
			try {
				mMusicDao = getDao(Music.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mMusicDao;
	}

	/**
	 * The history is created first so its generated id exists before the similar rows reference
	 * it. Rows are written one by one without a transaction, so an exception midway keeps those
	 * already written. A null list throws NullPointerException in the loop, which the second catch
	 * prints.
	 */
	public void insertHistory(RecognizerHistory history,
			List<SimilarMusic> listSimilars) {
		try {
			getDao_Recognize().create(history);
			for (SimilarMusic similar : listSimilars) {
				similar.setRecognizerHistory(history);
				insertSimilarMusic(similar);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Unlike the other getters, this fetches the DAO on every call.
	 */
	public Dao<SearchHistory,Integer> getSearchHistoryDao(){
		try {
			mSearchHistoryDao = getDao(SearchHistory.class);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return mSearchHistoryDao;
	}

	/**
	 * Filters by type and sorts by time, newest first when desc is true. Each SimilarMusic is
	 * refreshed from its table before the list is returned.
	 */
	public List<RecognizerHistory> queryAllHistory(int type, boolean desc) {
		List<RecognizerHistory> list = null;
		try {
			list = getDao_Recognize().queryBuilder()
					.orderBy(RecognizerHistory.TIME, desc).where()
					.eq(RecognizerHistory.TYPE, type).query();
			for (RecognizerHistory history : list) {
				for (SimilarMusic similar : history.getSimilarMusics()) {
					getDao_Similar().refresh(similar);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Music rows are matched by md5. A match makes the SimilarMusic point at the existing row, so
	 * a track recognized twice is stored once; otherwise the new Music is created and gets its id.
	 * Returns the row count from create.
	 */
	private int insertSimilarMusic(SimilarMusic similarMusic)
			throws SQLException {
		
		PreparedQuery<Music> query = 
		getDao_music().queryBuilder().where().eq("md5", similarMusic.getMusic().getMd5()).prepare();
		
		Music music  = getDao_music().queryForFirst(query);
		if(music == null){
			getDao_music().create(similarMusic.getMusic());
		}else{
			similarMusic.setMusic(music);
		}
		
		return getDao_Similar().create(similarMusic);
	}

	/**
	 * Deletes the similar rows first, then the history. An unknown id, such as one already
	 * deleted, deletes nothing and returns 0.
	 */
	public int deleteHistory(int id) {
		int result = 0;
		try {
			RecognizerHistory rh = getDao_Recognize()
					.queryForId(id);
			if (rh == null) return result;
			ForeignCollection<SimilarMusic> list = rh.getSimilarMusics();
			getDao_Similar().delete(list);
			result = getDao_Recognize().delete(rh);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
}

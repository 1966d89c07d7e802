package com.brirebex.musicclient.lyric;

/**
 * Callbacks for the lyric load lifecycle, delivered on the handler's thread.
 */
public interface LyricLoadObserver {

	/**
	 * 这个加载成功就是指加载到有歌词 此时可以显示歌词设置
	 */
	void onLoadSucc();
	
	/**
	 * 加载歌词失败 或者没有歌词
	 */
	void onLoadFail();
	
    /**
	 * 加载歌词开始
	 */
	void onLoadStart();
}

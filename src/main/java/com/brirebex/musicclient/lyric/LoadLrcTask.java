/*
 * Makes sure a lyric file named after the track's MD5 exists locally, fetching it over HTTP when
 * needed, then reports the result to the given Handler. A cached file larger than 1024 bytes is
 * reported at once. Otherwise the body of the lyric service's reply overwrites it. Success posts
 * LOAD_LRC_FROM_FILE with the file's absolute path, and a failed download posts
 * LOAD_LRC_FROM_NONE.
 */
package com.brirebex.musicclient.lyric;

import android.os.Handler;

import com.brirebex.musicclient.common.CommonDefine;
import com.brirebex.musicclient.database.music.Music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadLrcTask implements Runnable {

	private Music track;
	private Handler mHandler;
	public LoadLrcTask(Music track,Handler handler){
		this.track=track;
		mHandler=handler;
	}
	@Override
	public void run() {
		String musicFileMd5 = track.getMd5();
		File lyricFile = new File(CommonDefine.SD_CARD_BELLETO_LYRIC
				+ musicFileMd5 + ".lrc");
		// File.length() is 0 for a missing file, so a track with no cached lyric, or only a small
		// one, goes to the network.
		if( lyricFile.length() <= 1024 ){
			// 取网络歌词
			InputStream inputStream = null;
			OutputStream os = null;
			HttpURLConnection conn = null;
			try{
		     	URL url = new URL("http://lyrics.example/data/getlyrics.php?md5="+musicFileMd5);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(20 *1000);
				// Only a 404 is rejected here; other error statuses make getInputStream throw,
				// which also lands in the catch.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){
					throw new Exception("net error!");
				}
				inputStream = conn.getInputStream();
				os = new FileOutputStream(lyricFile,false);
				byte[] buffer = new byte[1024];
				int len = -1;
				while( (len=inputStream.read(buffer))!=-1 ){
					os.write(buffer, 0, len);
				}
				mHandler.obtainMessage(LyricManager.LOAD_LRC_FROM_FILE, lyricFile.getAbsolutePath()).sendToTarget();
			}catch(Exception ioe){
				ioe.printStackTrace();
				// Any failure reports no lyric, and a partly written file is removed.
				if( null!= os ){
					lyricFile.delete();
				}
				mHandler.sendEmptyMessage(LyricManager.LOAD_LRC_FROM_NONE);
			}finally{
				try {
					if( null!=inputStream ){
						inputStream.close();
					}
					if( null!= os ){
						os.close();
					}
					if( null!= conn ){
						conn.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}else{
			mHandler.obtainMessage(LyricManager.LOAD_LRC_FROM_FILE, lyricFile.getAbsolutePath()).sendToTarget();
		}
			
	}

}

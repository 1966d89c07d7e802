/*
 * Shows an artist detail screen. toActivity puts a Music item and an info string into the intent.
 * onCreate reads them back to fill the name and info texts and to request the artist image. The
 * image is fetched through ImageHandler using the artist name, the track md5 and a "mid" size, and
 * goes into the ImageView found in onCreate. The back view closes the screen.
 */
package com.brirebex.musicclient.lite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.common.ImageHandler;
import com.brirebex.musicclient.database.music.Music;

public class ActivityArtist extends ActivityBase implements View.OnClickListener {

	private static final String TO_MUSIC = "toMusic";
	private static final String TO_INFO = "toInfo";

	private ImageView mArtistImage;

	/**
	 * Music is read back with getSerializableExtra, so the value stored here must survive as a
	 * Serializable extra.
	 */
	public static void toActivity(Context context, Music music, String info) {
		Intent i = new Intent(context, ActivityArtist.class);
		i.putExtra(TO_MUSIC, music);
		i.putExtra(TO_INFO, info);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist);
		TextView nameView = (TextView) findViewById(R.id.name);
		TextView info = (TextView) findViewById(R.id.info);
		mArtistImage = (ImageView) findViewById(R.id.artist_image);
		// The extra is used without a null check, so this screen must be started through
		// toActivity with a non-null music.
		Music music = (Music) getIntent().getSerializableExtra(TO_MUSIC);
		String infoStr = getIntent().getStringExtra(TO_INFO);
		nameView.setText(music.getArtist());
		// mArtistImage is assigned above, before showArtistImage reads it as the display target.
		showArtistImage(music);
		info.setText(infoStr);
		findViewById(R.id.back).setOnClickListener(this);
	}
	
	private void showArtistImage(Music music) {
		RequestParams requestParams = new RequestParams();
		requestParams.add("artistname", music.getArtist());
		requestParams.add("md5", music.getMd5());
		requestParams.add("size", "mid");
		ImageHandler.getInstance(this).displayGetImage(
				"http://music.service.example/apptest/v1.php/image/get_artist", requestParams, mArtistImage);
	}

	@Override
	public void onThemeChange(int theme) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

}

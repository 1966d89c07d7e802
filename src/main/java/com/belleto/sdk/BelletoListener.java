package com.belleto.sdk;

import com.belleto.sdk.utils.BelletoMusicTrack;

public interface BelletoListener {

	/**
	 * belletoJson is the raw server reply that musicTracks were parsed from.
	 */
	void onRecognizeSuccess(BelletoMusicTrack[] musicTracks, String belletoJson);

	void onRecognizeFail(int error, String errorID);

	void onRecognizeEnd();
	
}

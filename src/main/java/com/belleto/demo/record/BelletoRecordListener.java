/*
 * Declares the callbacks for the start, data chunks, errors and end of a recording.
 */
package com.belleto.demo.record;

public interface BelletoRecordListener {
	void onRecordStart();

	void onRecording(byte[] buffer, long size);
	
	void onRecordError(int code, String msg);

	void onRecordEnd();
}

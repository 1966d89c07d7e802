/*
 * Runs a loop that raises a sweep angle by one every 44 ms and passes it to a RoteView, stopping
 * at 362, until setIsRecord(false) ends the loop and resets the view to 0.
 */
package com.brirebex.musicclient.widget;

public class RoteThread extends Thread {
	private volatile boolean isRecord = true;
	private RoteView roteview;
	private int sweeprote;

	public RoteThread(RoteView view) {
		this.roteview = view;
	}

	@Override
	public void run() {
		super.run();
		while (isRecord) {
			if (sweeprote <= 361)
				sweeprote++;
			try {
				roteview.setSweeprote(sweeprote);
				Thread.sleep(44);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		roteview.setSweeprote(0);
	}

	public void setIsRecord(boolean isRecord) {
		this.isRecord = isRecord;
	}
}

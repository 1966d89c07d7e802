/*
 * Rolling buffer of recorded chunks, shared between threads, with every method synchronized on the
 * queue.
 */
package com.belleto.sdk.utils;

import java.util.LinkedList;

/**
 * 预录音缓存：只保留最近 MAX_SIZE 字节的录音，按录音顺序取出
 */
public class RecordByteQueue {

	/** 8000Hz 16bit 单声道 5 秒 */
	private static final int MAX_SIZE = 16000 * 5;

	private LinkedList<byte[]> mRecords = new LinkedList<byte[]>();
	private int mSize;

	public synchronized void addRecord(byte[] record) {
		mRecords.add(record);
		mSize += record.length;
		// Drops the oldest chunk only while the rest still holds at least MAX_SIZE bytes. With
		// 640-byte chunks, 80640 bytes drops to 80000 and then stops, since 79360 would be too
		// few.
		while (mSize - mRecords.getFirst().length >= MAX_SIZE) {
			mSize -= mRecords.removeFirst().length;
		}
	}

	/** 缓存的字节数 */
	public synchronized int getSize() {
		return mSize;
	}

	/** 取出全部缓存并清空 */
	public synchronized byte[] getAllRecord() {
		byte[] all = new byte[mSize];
		int pos = 0;
		for (byte[] record : mRecords) {
			System.arraycopy(record, 0, all, pos, record.length);
			pos += record.length;
		}
		clear();
		return all;
	}

	public synchronized void clear() {
		mRecords.clear();
		mSize = 0;
	}
}

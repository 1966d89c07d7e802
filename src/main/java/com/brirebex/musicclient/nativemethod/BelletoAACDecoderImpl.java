/*
 * Decodes an audio file through the native decodeaac library. It keeps the sample rate and channel
 * count left by the last decode for the getters. Until decodeFile succeeds once, the getters
 * report 48000 Hz and 2 channels.
 */
package com.brirebex.musicclient.nativemethod;

public class BelletoAACDecoderImpl implements IBelletoDecoder {
	
	static {
		try {
			System.loadLibrary("decodeaac");
		} catch (Exception | UnsatisfiedLinkError e) {
			System.err.println("loadLibrary decodeaac error!");
		}
	}
	
	private int sampleRate = 48000;
	private int channelsNum = 2;

	public byte[] decodeFile(String fileName, int decodeLength, boolean isRand) {
		if (fileName == null || "".equals(fileName)) {
			return null;
		}
		Integer sampRate = new Integer(48000);
		Integer channels = new Integer(2);
		// The boxed values are seeded with 48000 and 2 and copied into the fields after the call,
		// so whatever they hold then becomes what the getters return.
		byte[] retData =  native_decode(fileName, decodeLength, sampRate, channels, isRand);
		sampleRate =  sampRate;
		channelsNum = channels;
		return retData;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannelsNum() {
		return channelsNum;
	}
	
	private static native byte[] native_decode(String fileName, int decodeLength, Integer sampRate, Integer channels,boolean isRand);

}

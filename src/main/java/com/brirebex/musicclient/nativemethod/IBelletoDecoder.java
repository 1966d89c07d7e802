package com.brirebex.musicclient.nativemethod;

/**
 * Decodes an audio file to 16-bit PCM; the rate and channel count of the last decode are read
 * through the getters.
 */
public interface IBelletoDecoder {

	/**
	 * @param decodeLength seconds of audio to decode
	 * @return interleaved little-endian 16-bit PCM, or null on failure
	 */
	byte[] decodeFile(String fileName, int decodeLength, boolean isRand);

	int getSampleRate();

	int getChannelsNum();
}

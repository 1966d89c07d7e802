/*
 * Maps a format string to a decoder. "aac" and "m4a" give the AAC decoder and "mp3" the MP3 one.
 * Any other value, null included, gives null.
 */
package com.brirebex.musicclient.nativemethod;

public class BelletoDecodeFactory {
	
	private BelletoDecodeFactory(){}
	
	public static IBelletoDecoder getBelletoDecoder(String decType) {
		IBelletoDecoder iBelletoDecoder = null;
		if("aac".equals(decType) || "m4a".equals(decType)){
			iBelletoDecoder = new BelletoAACDecoderImpl();
		} 
		if("mp3".equals(decType)){
			iBelletoDecoder = new BelletoMP3DecoderImpl();
		}
		return iBelletoDecoder;
	}


}

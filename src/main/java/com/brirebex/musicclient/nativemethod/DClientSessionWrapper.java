/*
 * Wraps a native session held as a long handle. The constructor opens the session, and
 * setSessionConfig and setSessionType shape it. resume passes PCM chunks in, the encode getters
 * pull results out by session type, and release frees the handle. Each method that passes the
 * handle first checks it and returns null, 0, false or nothing when it is 0. The static helpers
 * call native code without a session, and both genNiceMatrix overloads read the mutable static
 * ALL_CONFIG.
 */
package com.brirebex.musicclient.nativemethod;

import com.belleto.sdk.utils.Logger;

public class DClientSessionWrapper {
	/**
	 * Shared by every caller of genNiceMatrix, so values written by the three-argument overload
	 * persist into later calls of either overload. Its length, 8, also caps the config arrays the
	 * methods accept.
	 */
	private static int[] ALL_CONFIG;

	/**
	 * The type gates the methods: EXT sessions skip stop and getHumNiceData, and HUM sessions skip
	 * getExtNiceData. ALL, the default since mType starts at 0, passes every gate.
	 */
	public static class SessionType {
		public static final int ALL = 0;
		public static final int EXT = 1;
		public static final int HUM = 2;
	}

	static {
		try {
			// System.loadLibrary reports failure with an Error, so that is caught beside Exception.
			System.loadLibrary("DClient");
		} catch (Exception | UnsatisfiedLinkError e) {
			System.err.println("DClient loadLibrary error!");
		}

		ALL_CONFIG  =  new int[]{40, 15, 6/*ext level*/, 6/*ext level*/, 6, 6, 0, 1};
	}

	/**
	 * Zero means no native session, either because init returned 0 or because release has run.
	 */
	private long mNativeSessionId = 0;
	private int mType;
	/**
	 * Only setSessionConfig writes this array, and native code receives the caller's array rather
	 * than this copy.
	 */
	private int[] mConfig = new int[]{40/*start offset*/, 15/*chunk duration*/, 6/*ext level*/, 6/*ext level*/,
			6, 6, 0, 0}
	;

	public DClientSessionWrapper(){
		mNativeSessionId =  native_dclient_init();
		// Native logging is switched on or off once, from Logger.print, when the session is
		// created.
		native_dclient_set_log_status(Logger.print ? 1 : 0);
	}

	/**
	 *
	 * @param config  ( 0: startOffsetInMs; 1:chunkDurationInSec; 2:extUnitsLevel3; 3:extUnitsLevel4; 4:extUnitsLevel4; 5:extUnitsLevel4; 6:dynamic)
	 */
	public void setSessionConfig(int[] config){
		// A config longer than 8 entries, a null array or a dead handle is ignored entirely. A
		// shorter array overwrites only the leading entries of mConfig, so {100, 20} replaces
		// indices 0 and 1 and keeps the rest.
		if(mNativeSessionId != 0 && config != null && config.length <= ALL_CONFIG.length){
			for(int i=0; i < config.length; i++){
				mConfig[i] = config[i];
			}
			native_dclient_set_config(mNativeSessionId, config);
		}
	}

	public void setSessionType(int type){
		// The type is recorded even without a live handle, so getSessionType and the encode gates
		// still see it.
		this.mType = type;
		if(mNativeSessionId == 0) return;
		native_dclient_set_type(mNativeSessionId, type);
	}

	public int getSessionType(){
		return this.mType;
	}

	/**
	 * The handle is cleared afterwards, so a second release or any later call leaves native code
	 * alone.
	 */
	public void release(){
		if(mNativeSessionId != 0){
			native_dclient_finalizer(mNativeSessionId);
			mNativeSessionId = 0;
		}
	}

	public byte[] getAllWavData(){
		if(mNativeSessionId == 0) return null;
		return native_dclient_get_all_wav_data(mNativeSessionId);
	}

	public int getAllWavDataLen(){
		if(mNativeSessionId == 0) return 0;
		return native_dclient_get_all_wav_data_len(mNativeSessionId);
	}

	public boolean resume(byte[] pcm, int pcmLen){
		// A null buffer or a pcmLen of exactly zero returns false without reaching native code.
		if(mNativeSessionId == 0 || pcm == null || pcmLen == 0) return false;
		int res = native_dclient_resume(mNativeSessionId, pcm, pcmLen);
		// Native code signals success with 0, and every other return value is reported as false.
		return res == 0 ? true : false;

	}

	public void stop(){
		if(mNativeSessionId == 0 || mType == SessionType.EXT) return;
		native_dclient_stop(mNativeSessionId);
	}

	public byte[] getExtNiceData(int time){
		if(mNativeSessionId == 0 || mType == SessionType.HUM) {
			return null;
		} else{
			// A negative time is clamped to 0 before encoding; for example -500 becomes 0.
			if(time < 0){
				time = 0;
			}
			// Mode 0 selects the ext encoding, while getHumNiceData uses mode 1 with time fixed at
			// 0.
			return native_dclient_encode(mNativeSessionId, 0, time);
		}
	}

	public byte[] getHumNiceData(){
		if(mNativeSessionId == 0 || mType == SessionType.EXT) {
			return null;
		} else{
			return native_dclient_encode(mNativeSessionId, 1 , 0);
		}
	}

	public static byte[] resample(byte[] in, int inLen, int sampsRate, int nchannels, boolean bLittleEndian){
		// All four checks must pass, otherwise null is returned without a native call.
		if(in != null && inLen > 0 && sampsRate > 0 && nchannels > 0){
			 return native_resample(in, inLen, sampsRate, nchannels, bLittleEndian);
		} else {
			return null;
		}
	}

	public static String genSig(String params){
		String res = "";
		// Null or empty params yield an empty string, not null.
		if(params == null || "".equals(params)) return res;
		res = native_gen_sig(params);
		return res;
	}

	public static byte[] genNiceMatrix(byte[] pcm, int pcmLen, int[] config){
		if(pcm == null) return null;
		// For example {100} sets ALL_CONFIG[0] to 100 for this and every later call. An array
		// longer than 8 is ignored, and the stored config is used unchanged.
		if(config != null && config.length <= ALL_CONFIG.length){
			for(int i=0; i< config.length; i++){
				ALL_CONFIG[i] = config[i];
			}
		}
		byte[] res = native_gen_nice_matrix(pcm, pcmLen, ALL_CONFIG);
		return res;
	}

	/**
	 * Uses ALL_CONFIG as the last three-argument call left it.
	 */
	public static byte[] genNiceMatrix(byte[] pcm, int pcmLen){
		if(pcm == null) return null;
		byte[] res = native_gen_nice_matrix(pcm, pcmLen, ALL_CONFIG);
		return res;
	}

	public static byte[] niceEnc(byte[] iv, int ivLen, byte[] ik, int ikLen){
		byte[] res = null;
		// When the null checks pass, the result is whatever the native call returns.
		if(iv == null || "".equals(iv) || ik == null || "".equals(iv)){
			return res;
		}
		res = native_nice_enc(iv, ivLen, ik, ikLen);
		return res;
	}

	public static byte[] niceDec(byte[] iv, int ivLen, byte[] ik, int ikLen){
		byte[] res = null;
		if(iv == null || "".equals(iv) || ik == null || "".equals(iv)){
			return res;
		}
		res = native_nice_dec(iv, ivLen, ik, ikLen);
		return res;
	}

	public static byte[] split_fd(byte[] buffer, int time){
		byte[] res = null;
		if(buffer == null ){
			return res;
		}
		// Only a null buffer is rejected; time is passed through unchanged.
		res = native_split_fd(buffer, time);

		return res;
	}

	private native long native_dclient_init();

	private native void native_dclient_set_config(long sessionId, int[] config);

	private native void native_dclient_set_type(long sessionId, int type);

	private native void native_dclient_finalizer(long sessionId);

	private native byte[] native_dclient_get_all_wav_data(long sessionId);

	private native int native_dclient_get_all_wav_data_len(long sessionId);

	private native int native_dclient_resume(long sessionId, byte[] pcm, int pcmLen);

	private native void native_dclient_stop(long sessionId);

	private native void native_dclient_set_log_status(int status);

	private native byte[] native_dclient_encode(long sessionId, int type, int time);

	private static native byte[] native_resample(byte[] in, int inLen, int sampsRate, int nchannels, boolean bLittleEndian);

	private static native String native_gen_sig(String params);

	private static native byte[] native_gen_nice_matrix(byte[] pcm, int pcmLen, int[] config);

	private static native byte[] native_nice_enc(byte[] iv, int ivLen, byte[] ik, int ikLen);

	private static native byte[] native_nice_dec(byte[] iv, int ivLen, byte[] ik, int ikLen);

	private static native byte[] native_split_fd(byte[] buffer, int time);

}

/*
 * Holds per-session settings. The timeout defaults are multiples of 1024 and are copied into
 * public fields, which BelletoRecognizer passes to BelletoHttp.doPost for the start, resume and
 * stop requests.
 */
package com.belleto.sdk;

import android.content.Context;

public class BelletoConfig {
	//超时， 特征计算超时
	final static int STARTTIMEOUT = 1024 *3;
	//识别超时
	final static int RESUMETIMEOUT = 1024 *5;
	//结束超时
	final static int STOPTIMEOUT = 1024 *15;
	//录音时长
	final static int DURATION = 1024 *15;
	
	public int startTimeout = STARTTIMEOUT;
	public int resumeTimeout = RESUMETIMEOUT;
	public int stopTimeout = STOPTIMEOUT;
	
	public Context context;
	
	public BelletoListener listener;
	
	/**开发者key*/
	public String appkey;
	
	/**开发者app secret*/
	public String appSecret;
}

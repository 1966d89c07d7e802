/*
 * Holds one request's command and parameters in insertion order, with "cmd" always first;
 * getParams hands out the live map, not a copy.
 */
package com.belleto.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次请求的命令及参数
 */
public class BelletoCmd {

	private Map<String, Object> mParams = new LinkedHashMap<String, Object>();

	public BelletoCmd(String cmd) {
		mParams.put("cmd", cmd);
	}

	public void setParam(String key, Object value) {
		mParams.put(key, value);
	}

	public Map<String, Object> getParams() {
		return mParams;
	}
}

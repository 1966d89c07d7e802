/*
 * Session parameters returned by the recognizer's getParam, read by both recognizers.
 */
package com.belleto.sdk;

public class StartParam {

	/** 上一次会话的ID */
	public String sid = "";

	/** 服务类型 */
	public int service_type;

	/** 每次请求的发送的总数据中的波形文件时长,单位：ms */
	public int retry;

	/** 该次会话的唯一标识 */
	public int request_id;

	public int[] config;
}

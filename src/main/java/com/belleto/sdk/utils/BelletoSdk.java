/*
 * Process-wide mutable settings and constants: server host and paths, partner names, request
 * parameter keys, network type codes, and timing and size counters shared as static fields.
 */
package com.belleto.sdk.utils;

/**
 * 该类主要用于存放静态的信息
 *
 */
public class BelletoSdk {

    protected static final String VERSION = "BelletoSdk_3.0.0";

    public static final String DEFAULT = "default";

    /** IP地址 */
    public static String SERVERS_NAME_TAG = "";
    /**
     * Overwritten in memory by BelletoUtils.saveIp, used as the fallback in getIp and as the host
     * of both recognizer URLs.
     */
    public static String IP_DEFAULT = "203.0.113.10";

    public static String IP_FUNCTION1 = "/tag2";
    public static String TAG_PARTNER = "belleto";
    
    public static String SEARCH_PARTNER = "belleto";

    /**
     * Unlike IP_FUNCTION1, this path already ends in the appkey query key, so callers append the
     * key value directly.
     */
    public static String IP_FUNCTION2 = "/dsearch2?appkey=";

    public static String SERVERS_DEFAULT = "rec.example";

    /**
     * When true, GetOptions adds the device's last known coordinates to each options map.
     */
    public static boolean IsLocation = true;

    public static boolean IsHasIp = false;

    public static final int NET_WIFI = 0;
    public static final int NET_2G = 1;
    public static final int NET_3G = 2;

    public static final String RESUME = "resume";
    public static final String START = "start";
    public static final String STOP = "stop";

    public static final String APPKEY = "appkey";
    public static final String REQUEST_ID = "request_id";
    public static final String SID = "sid";
    public static final String SERVICE_TYPE = "service_type";
    public static final String IP = "ip";
    public static final String NET_WORK = "network_type";
    public static final String SAMPLE = "sample";
    public static final String SAMPLE_BYTES = "sample_bytes";
    public static final String SAMPLE_EXT = "sample_ext";
    public static final String SAMPLE_EXT_BYTES = "sample_ext_bytes";
    public static final String DURATION = "duration";
    public static final String RETRY = "retry";
    public static final String ERROR = "error";

    public static long RECOGNIZE_TIME = 0; // 发送请求总时间

    public static long RECORD_START_TIME = 0;

    public static long RECORD_STOP_TIME = 0;

    public static long DATA_TOTAL_SIZE = 0;

    public static long SEND_DATA_SIZE = 0;

}

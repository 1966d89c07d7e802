/*
 * Runs the HTTP side of a recognition session against url. start posts device fields until the
 * server returns an sid. resume posts fingerprint data taken from the native
 * DClientSessionWrapper. stop finishes the native client and posts its last data. Every reply
 * lands in httpres. The parse methods turn it into RESULT_* codes and fill the shared StartParam
 * with sid, request_id, retry, service_type and config. processResult(listener, ...) later maps
 * the errorcode in httpres to listener callbacks. Expected order: setUrl, start, then resume
 * calls, stop, then processResult. cancel only sets a flag that the start and resume loops check.
 */
package com.belleto.sdk;

import android.text.TextUtils;

import com.belleto.sdk.utils.BelletoCmd;
import com.belleto.sdk.utils.BelletoHttp;
import com.belleto.sdk.utils.BelletoHttpException;
import com.belleto.sdk.utils.BelletoJSON;
import com.belleto.sdk.utils.BelletoMusicTrack;
import com.belleto.sdk.utils.BelletoSdk;
import com.belleto.sdk.utils.BelletoUtils;
import com.belleto.sdk.utils.Logger;
import com.brirebex.musicclient.nativemethod.DClientSessionWrapper;

import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BelletoRecognizer {
	private static final String TAG = "BelletoRecognizer";
	/**
	 * CONTINUE means the server wants more data. NORESUME means it sent "resume": false. CANCEL
	 * comes only from resume when the flag is set.
	 */
	protected static final int RESULT_SUCCESS = 100;
	protected static final int RESULT_CONTINUE = 101;
	protected static final int RESULT_ERROR = 102;
	protected static final int RESULT_NORESULT = 103;
	protected static final int RESULT_NORESUME = 104;
	protected static final int RESULT_CANCEL = 105;
	
	
	private BelletoConfig mBelletoConfig;
	private String httpres;
	/**
	 * Checked before each start and resume attempt, and cleared by flush at every start.
	 */
	private boolean isCancel; 
	private DClientSessionWrapper mDClient;
	private StartParam param;
	
	/**
	 * Example: ++count < 3 retries after the first and second HTTP exceptions and gives up on the
	 * third. resume_count is reset only in flush, so its budget is shared by all resume calls in
	 * one session.
	 */
	private final int MAX_COUNT = 3;
	private int start_count = 0;
	private int resume_count = 0;
	private String url ;
	private String duration = "0";
	/**
	 * Set by checkResult and passed to onRecognizeFail. It keeps its last value when a later reply
	 * has no first object.
	 */
	private String mErrorMsg = "";

	public BelletoRecognizer(BelletoConfig mBelletoConfig) {
		this.mBelletoConfig = mBelletoConfig;
		mDClient = new DClientSessionWrapper();
		param = new StartParam();
	}

	public void setUrl(String url) {
		Logger.e(TAG, "url:" + url);
		this.url = url;
	}

	public String getResult() {
		return httpres;
	}

	public StartParam getParam() {
		return param;
	}

	public DClientSessionWrapper getmDClient() {
		return mDClient;
	}

	public void cancel(){
		this.isCancel = true;
	}
	
	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * 特征计算
	 */
	public boolean start() {
		// The request map is built once, so every retry repeats the same tag_time.
		flush();
		Map<String, Object> params = getStartParams();
		Logger.e(TAG, " start()");
		// Only an HTTP exception loops again. Any parsed reply without an sid returns RESULT_ERROR
		// and breaks out.
		while ((!isCancel) && TextUtils.isEmpty(param.sid)) {
			Logger.e(TAG, "param.sid:" + param.sid + "///");
			try {
				httpres = BelletoHttp.doPost(url, params, mBelletoConfig.startTimeout, mBelletoConfig);
				int code = processResult("start", httpres);
				if (code == RESULT_ERROR) {
					break;
				}
			} catch (BelletoHttpException e) {
				e.printStackTrace();
				if (++start_count < MAX_COUNT)
					continue;
				else {
					// After the last failure the exception text becomes the reply that
					// processResult will later inspect.
					httpres = e.errorMsg;
					break;
				}
			}
		}
		Logger.e(TAG, "sid:" + param.sid);
		return (!TextUtils.isEmpty(param.sid));
	}

	/**
	 * 续传
	 */
	public int resume(Map<String, Object> params) {
		int code;
		// A null map means the request is built from the native client. Maps from
		// getResumeParams_Tag are posted as given.
		if (params == null)
			params = getResumeParams("resume");
		while (!isCancel) {
			try {
				httpres = BelletoHttp.doPost(url, params, mBelletoConfig.resumeTimeout, mBelletoConfig);
				Logger.e(TAG, "httpres:" + httpres);
				code = processResult("resume", httpres);
				return code;
			} catch (BelletoHttpException e) {
				e.printStackTrace();
				if (++resume_count < MAX_COUNT)
					continue;
				else {
					httpres = e.errorMsg;
					// When retries run out, SUCCESS is returned so the caller stops resuming and
					// reports httpres, which is now the exception's errorMsg.
					code = RESULT_SUCCESS;
					return code;
				}
			}
		}
		return RESULT_CANCEL;
	}

	/**
	 * 特征停止
	 */
	public int stop() {
		int code;
		Map<String, Object> params = getResumeParams("stop");
		try {
			// One attempt only, with no retry. A failure stores getMessage() rather than errorMsg.
			httpres = BelletoHttp.doPost(url, params, mBelletoConfig.stopTimeout, mBelletoConfig);
			code = processResult("stop", httpres);
		} catch (BelletoHttpException e) {
			e.printStackTrace();
			httpres = e.getMessage();
			code = RESULT_ERROR;
		}
		return code;
	}

	/**
	 * 解析结果
	 * @return 如果返回继续，则等待续传或者结束
	 */
	private int processResult(String cmd, String httpRes) {
		int code;
		if (cmd.equals("start")) {
			code = parseJsonStart(httpRes);
		} else if (cmd.equals("resume")) {
			code = parseJsonResume(httpRes);
		} else {
			// Any command other than "start", including "stop", is parsed with the resume rules.
			code = parseJsonResume(httpRes);
		}
		return code;
	}

	/**
	 * 特征计算传参
	 */
	protected Map<String, Object> getStartParams() {
		BelletoCmd cmd = new BelletoCmd("start");
		cmd.setParam("appkey", mBelletoConfig.appkey);
		cmd.setParam("deviceId", BelletoUtils.getUserid(mBelletoConfig.context));
		cmd.setParam("device_model", BelletoUtils.getModel());
		cmd.setParam("device_os", BelletoUtils.getOS());
		cmd.setParam("pre_recorder", "0");
		cmd.setParam("coordinate", BelletoUtils.getAddress(mBelletoConfig.context));
		cmd.setParam("tag_time", System.currentTimeMillis());
		cmd.setParam("tag_zone", TimeZone.getDefault().getID());
		String net;
		switch (BelletoUtils.getNetworkType(mBelletoConfig.context)) {
		case BelletoSdk.NET_WIFI:
			net = "wifi";
			break;
		case BelletoSdk.NET_2G:
			net = "2g";
			break;
		case BelletoSdk.NET_3G:
			net = "3g";
			break;
		// Unrecognised network types are reported as "3g".
		default:
			net = "3g";
			break;
		}
		cmd.setParam("network_type", net);
		cmd.setParam("lang", BelletoUtils.getLanguage(mBelletoConfig.context));
		return cmd.getParams();
	}

	/**
	 * 续传传参
	 */
	private Map<String, Object> getResumeParams(String cmd) {
		BelletoCmd sdkcmd = new BelletoCmd(cmd);
		sdkcmd.setParam("sid", param.sid);
		sdkcmd.setParam("request_id", param.request_id);
		sdkcmd.setParam("appkey", mBelletoConfig.appkey);
		byte[] buffer_ext = null;
		// A resume asks for extension data using retry/1000, for example retry 3000 gives 3. A
		// stop first calls mDClient.stop() so the final data can be read with 0.
		if (cmd.equals("resume")) {
			buffer_ext = mDClient.getExtNiceData(param.retry/1000);
		} else {
			mDClient.stop();
			buffer_ext = mDClient.getExtNiceData(0);
		}
		byte[] buffer_hum = mDClient.getHumNiceData();
		if (buffer_hum == null) {
			sdkcmd.setParam("sample_bytes", 0);
		} else {
			sdkcmd.setParam("sample_bytes", buffer_hum.length);
			Logger.e(TAG, "resume:" + buffer_hum.length + "///");
		}
		sdkcmd.setParam("sample", buffer_hum);
		if (buffer_ext == null) {
			sdkcmd.setParam("sample_ext_bytes", 0);
		} else {
			sdkcmd.setParam("sample_ext_bytes", buffer_ext.length);
		}
		sdkcmd.setParam("sample_ext", buffer_ext);
		sdkcmd.setParam("duration", duration);
		// The start fields are merged in after the sample fields and overwrite any shared key. cmd
		// is then set again so this request keeps its own command.
		sdkcmd.getParams().putAll(getStartParams());
		sdkcmd.setParam("cmd", cmd);
		return sdkcmd.getParams();
	}

	/**
	 * Builds a resume request from a caller-supplied buffer instead of the native client, so it
	 * has no sample or sample_bytes keys.
	 */
	public Map<String, Object> getResumeParams_Tag(byte[] buffer, int len){
		BelletoCmd sdkcmd = new BelletoCmd("resume");
		sdkcmd.setParam("sid", param.sid);
		sdkcmd.setParam("request_id", param.request_id);
		sdkcmd.setParam("appkey", mBelletoConfig.appkey);

		sdkcmd.setParam("sample_ext_bytes", len);
		sdkcmd.setParam("sample_ext", buffer);
		sdkcmd.setParam("duration", duration);
		sdkcmd.getParams().putAll(getStartParams());
		sdkcmd.setParam("cmd", "resume");
		return sdkcmd.getParams();
	}

	/**
	 * 解析计算特征
	 */
	private int parseJsonStart(String result) {
		Logger.e(TAG, "parseJsonStart:" + result);
		JSONArray array = null;
		JSONObject obj = null;
		try {
			array = new JSONArray(result);
		} catch (JSONException e) {
			e.printStackTrace();
			// On a parse failure the reply is replaced with error JSON carrying errorcode 21004.
			// processResult has no case for that code, so it reports 4012.
			httpres = "[{\"error\":\"client parse json data error, or the data returned from the server is not json.\", \"errorcode\":\"21004\"}]";
		}
		if (array != null && array.length() > 0) {
			// Fields are taken only when the first element is an object containing "sid".
			// Otherwise the sid stays empty and RESULT_ERROR follows.
			if ((obj = array.optJSONObject(0)) != null && obj.has("sid")) {
				param.sid = obj.optString("sid", "");
				param.retry = obj.optInt("retry", 0);
				param.request_id = obj.optInt("request_id", 0);
				param.service_type = obj.optInt("service_type", 0);
				String ekey = obj.optString("ekey", "");
				String dkey = BelletoUtils.niceDec(ekey, mBelletoConfig.appSecret);
				// For example, a decoded key "5:10" gives config {5, 10}. Any part that is not an
				// integer leaves config null.
				String[] configValues = dkey.split(":");
				param.config = new int[configValues.length];
				try {
					for (int i = 0; i < configValues.length; i++) {
						param.config[i] = Integer.parseInt(configValues[i]);
						Logger.e(TAG, "config[i]:" + param.config[i]);
					}
				} catch (Exception e) {
					param.config = null;
				}
				// The native session follows the service_type the server chose.
				mDClient.setSessionType(param.service_type);
			}
		}
		return (!TextUtils.isEmpty(param.sid)) ? RESULT_SUCCESS : RESULT_ERROR;
	}

	private int parseJsonResume(String result) {
		int res;
		JSONArray array = null;
		JSONObject obj = null;
		try {
			array = new JSONArray(result);
		} catch (JSONException e) {
			e.printStackTrace();
			httpres = "[{\"error\":\"client parse json data error, or the data returned from the server is not json.\", \"errorcode\":\"21004\"}]";
			res = RESULT_ERROR;
			return res;
		}

		// An empty array, or a first element that is not an object, counts as "send more".
		if (array != null && array.length() > 0) {
			if ((obj = array.optJSONObject(0)) != null) {
				res = parseJsonResume(obj);
			} else {
				res = RESULT_CONTINUE;
			}
		} else {
			res = RESULT_CONTINUE;
		}
		return res;
	}

	private int parseJsonResume(JSONObject obj) {
		int res;
		// A first object containing "md5sum" is treated as the final answer.
		if (obj.has("md5sum")) {
			res = RESULT_SUCCESS;
		} else {
			res = parseJsonResumeNoResult(obj);
		}
		return res;
	}

	private int parseJsonResumeNoResult(JSONObject obj) {
		int res;
		// Stores retry and request_id for the next resume request. A missing "resume" key defaults
		// to true, so the result is CONTINUE.
		param.retry = obj.optInt("retry", 0);
		param.request_id = obj.optInt("request_id", 0);

		boolean flag = obj.optBoolean("resume", true);
		if (flag)
			res = RESULT_CONTINUE;
		else
			res = RESULT_NORESUME;
		return res;
	}

	protected void release(boolean isNew) {
		// With isNew false, mDClient stays null, so getResumeParams must not be called afterwards.
		mDClient.release();
		mDClient = null;
		if (isNew) {
			mDClient = new DClientSessionWrapper();
			mDClient.setSessionType(param.service_type);
		}
	}

	protected void processResult(BelletoListener mListener, boolean isCancel) {
		Logger.e(TAG, "result:" + httpres);
		// The isCancel parameter hides the field. Nothing is reported when there is no listener or
		// when the caller passes true.
		if (mListener != null && !isCancel) {
			Logger.e(TAG, "result111:" + httpres);

			int code = checkResult(httpres);
			switch (code) {
			// A first object without an errorcode reads as 0, which is treated as success, and the
			// tracks are parsed from httpres.
			case 0:
				BelletoMusicTrack[] musicTracks = BelletoJSON
						.GetJSONString(httpres);
				mListener.onRecognizeSuccess(musicTracks, httpres);
				break;
			case 10001:
				mListener.onRecognizeFail(4011,
						mErrorMsg);
				break;
			case 10002:
				mListener.onRecognizeFail(4012,
						mErrorMsg);
				break;
			case 10003:
				mListener.onRecognizeFail(4019,
						mErrorMsg);
				break;
			case 10004:
			// For example, server code 10005 reaches the listener as 4013.
			case 10005:
			case 10006:
				mListener.onRecognizeFail(
						4013, mErrorMsg);
				break;
			case 10007:
				mListener.onRecognizeFail(4017,
						mErrorMsg);
				break;
			case 10008:
				mListener.onRecognizeFail(4018,
						mErrorMsg);
				break;

			case 20001:
			case 20002:
			case 20003:
				mListener.onRecognizeFail(4002, mErrorMsg);
				break;
			case 21001:
			case 21002:
			case 21003:
				mListener.onRecognizeFail(4002, mErrorMsg);
				break;
			case 30001:
				mListener.onRecognizeFail(4012, mErrorMsg);
				break;
			// Codes not listed here, and the -1 from an unparsable reply, are reported as 4012.
			default:
				mListener.onRecognizeFail(4012, mErrorMsg);
				break;
			}
		}
	}

	/**
	 * Returns -1 when httpres is not a JSON array or its first element is not an object. Otherwise
	 * it stores the "error" text as a side effect.
	 */
	protected int checkResult(String result) {
		try {
			JSONArray array = new JSONArray(result);
			JSONObject object = array.optJSONObject(0);
			if (object != null) {
				int errorcode = object.optInt("errorcode", 0);
				mErrorMsg = object.optString("error", "");
				return errorcode;
			}
			return -1;
		} catch (JSONException e) {
			return -1;
		}

	}

	/**
	 * Resets per-session request state before each start. service_type and config keep their
	 * previous values until the next start reply sets them.
	 */
	private void flush() {
		isCancel = false;
		param.sid = "";
		param.request_id = 0;
		param.retry = 0;
		start_count = 0;
		resume_count = 0;
		httpres = "";
		duration = "0";
	}

}

/*
 * Sends a multipart/form-data POST and returns the reply body as UTF-8 text. Network, timeout and
 * status failures become a BelletoHttpException whose message is a one-element JSON error array.
 * doPost checks the network first, then writes each non-null parameter as a part. It reads the
 * reply only on status 200 and disconnects on every exit, while exception() builds the error for
 * each failure path.
 */
package com.belleto.sdk.utils;

import com.belleto.sdk.BelletoConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

/**
 * 识别请求：参数以 multipart/form-data 提交，byte[] 参数作为二进制文件段，null 参数不发送
 */
public class BelletoHttp {

	private static final String TAG = "BelletoHttp";

	/** 连接失败 */
	static final int ERROR_CONNECT = 20001;
	/** 超时 */
	static final int ERROR_TIMEOUT = 20002;
	/** 服务器返回非 200 */
	static final int ERROR_STATUS = 20003;
	/** 没有网络 */
	static final int ERROR_NO_NETWORK = 21001;

	private static final String LINE = "\r\n";

	/**
	 * @param timeout 连接和读取超时，单位：ms
	 * @return 服务器返回的内容
	 * @throws BelletoHttpException 失败时 errorMsg 为服务器格式的错误：[{"error":..,"errorcode":..}]
	 */
	public static String doPost(String url, Map<String, Object> params,
			int timeout, BelletoConfig config) throws BelletoHttpException {
		// The network check runs only when both config and its context are present; without them
		// the request is tried directly.
		if (config != null && config.context != null
				&& !BelletoUtils.isNetworkEnable(config.context)) {
			throw exception(ERROR_NO_NETWORK, "network is not available");
		}
		// The boundary separates the parts in the body; the current time makes it differ between
		// requests.
		String boundary = "----BelletoBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			OutputStream out = conn.getOutputStream();
			// Parts go out in the map's iteration order, so with a BelletoCmd map "cmd" is the
			// first part.
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				Object value = entry.getValue();
				if (value == null) {
					continue;
				}
				// A text part for key "cmd" with value "x" is written as --boundary CRLF,
				// Content-Disposition: form-data; name="cmd" CRLF CRLF, then x, then CRLF.
				StringBuilder head = new StringBuilder("--").append(boundary).append(LINE);
				head.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append('"');
				// A byte[] value goes out as a binary file part named after its key; any other
				// value is written in its string form.
				if (value instanceof byte[]) {
					head.append("; filename=\"").append(entry.getKey()).append('"').append(LINE);
					head.append("Content-Type: application/octet-stream").append(LINE).append(LINE);
					out.write(head.toString().getBytes("UTF-8"));
					out.write((byte[]) value);
				} else {
					head.append(LINE).append(LINE).append(value);
					out.write(head.toString().getBytes("UTF-8"));
				}
				out.write(LINE.getBytes("UTF-8"));
			}
			// The closing boundary, with its trailing "--", ends the body, and close() sends it
			// before the response code is read.
			out.write(("--" + boundary + "--" + LINE).getBytes("UTF-8"));
			out.close();

			// Any status other than 200, including other 2xx codes, counts as an error, and the
			// body is then not read.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw exception(ERROR_STATUS, "http status " + status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return bos.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			// This catch must stay ahead of the IOException one: SocketTimeoutException is a
			// subclass and would otherwise be reported as a connect error.
			throw exception(ERROR_TIMEOUT, "timeout: " + e.getMessage());
		} catch (IOException e) {
			throw exception(ERROR_CONNECT, "connect error: " + e.getMessage());
		} finally {
			if (conn != null) {
				// Runs on success and on every failure alike, so the connection is released either
				// way.
				conn.disconnect();
			}
		}
	}

	/**
	 * 错误信息和 errorMsg 都是同一条服务器格式的错误
	 */
	private static BelletoHttpException exception(int errorcode, String error) {
		Logger.e(TAG, "errorcode:" + errorcode + " " + error);
		// For code 20002 and error "timeout: x" the message is an array with one object holding
		// error "timeout: x" and errorcode "20002", the code as a string.
		String errorMsg;
		try {
			JSONObject obj = new JSONObject();
			obj.put("error", error);
			obj.put("errorcode", String.valueOf(errorcode));
			errorMsg = new JSONArray().put(obj).toString();
		} catch (JSONException je) {
			// If building the JSON fails, this fallback keeps only the code.
			errorMsg = "[{\"errorcode\":\"" + errorcode + "\"}]";
		}
		BelletoHttpException e = new BelletoHttpException(errorMsg);
		// The errorMsg field and the exception message carry the same string, so callers can read
		// either.
		e.errorMsg = errorMsg;
		return e;
	}
}

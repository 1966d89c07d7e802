package com.brirebex.musicclient.common;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * Process-wide HTTP client. get/post run asynchronously and report to the handler; getSync blocks
 * the calling thread and must not run on the main thread.
 */
public class HttpHandler {

	private static HttpHandler mHttpHandler;

	private AsyncHttpClient mAsyncHttpClient;

	private SyncHttpClient mSyncHttpClient;

	private HttpHandler() {
		mAsyncHttpClient = new AsyncHttpClient();
		mSyncHttpClient = new SyncHttpClient();
	}

	public synchronized static HttpHandler getInstance() {
		if (mHttpHandler == null) {
			mHttpHandler = new HttpHandler();
		}
		return mHttpHandler;
	}

	public void get(String url, RequestParams params, ResponseHandlerInterface handler) {
		mAsyncHttpClient.get(url, params, handler);
	}

	/**
	 * urlParams go in the query string, bodyParams in the request body.
	 */
	public void post(String url, RequestParams urlParams, RequestParams bodyParams,
			ResponseHandlerInterface handler) {
		mAsyncHttpClient.post(AsyncHttpClient.getUrlWithQueryString(true, url, urlParams), bodyParams, handler);
	}

	/**
	 * @return the response body, or null when the request fails
	 */
	public String getSync(String url, RequestParams params) {
		final String[] result = new String[1];
		mSyncHttpClient.get(url, params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				result[0] = responseString;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				result[0] = null;
			}
		});
		return result[0];
	}
}

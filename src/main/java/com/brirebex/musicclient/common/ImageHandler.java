/*
 * Turns a request URL into an image URL fetched from the server, remembers that pairing in the
 * private preferences file "imageUrlMap", and has Universal Image Loader show or load the image.
 * Every lookup method first reads the map. On a hit it loads the stored image URL directly. On a
 * miss it sends a GET through HttpHandler, treats the response body as the image URL, uses it and
 * stores the pairing so the next call skips the request. One shared instance holds the map, both
 * library singletons and one set of display options that all display calls use.
 */
package com.brirebex.musicclient.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.apache.http.Header;

public class ImageHandler {

	/**
	 * Name of the preferences file used as the map; its contents survive app restarts.
	 */
	private static final String IMAGE_URL_MAP = "imageUrlMap";

	/**
	 * The first Context passed to getInstance builds this; later contexts are ignored.
	 */
	private static ImageHandler mImageHandler;

	private SharedPreferences mSharedPreferences;

	private HttpHandler mHttpHandler;

	private ImageLoader mImageLoader;

	private DisplayImageOptions mDisplayOptions;

	private ImageHandler(Context context) {
		mHttpHandler = HttpHandler.getInstance();
		mImageLoader = ImageLoader.getInstance();
		mSharedPreferences =
				context.getSharedPreferences(IMAGE_URL_MAP,
						Context.MODE_PRIVATE);
		// Images are cached in memory and on disk, downsampled by a whole-number factor, and
		// decoded as RGB_565, which uses 2 bytes per pixel instead of 4.
		mDisplayOptions =
				new DisplayImageOptions.Builder().cacheInMemory(true)
						.cacheOnDisk(true)
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
						.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void cancelDisplayTask(ImageView view) {
		mImageLoader.cancelDisplayTask(view);
	}

	public static ImageHandler getInstance(Context context) {
		if (mImageHandler == null) {
			mImageHandler = new ImageHandler(context);
		}
		return mImageHandler;
	}

	public void displayGetImage(final String url, RequestParams params,
			final ImageView view) {
		final String allUrl =
				AsyncHttpClient.getUrlWithQueryString(true, url, params);
		String realUrl = mSharedPreferences.getString(allUrl, null);
		if (realUrl != null) {
			mImageLoader.displayImage(realUrl, view, mDisplayOptions);
		} else {
			mHttpHandler.get(url, params, new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					if (!TextUtils.isEmpty(responseString)) {
						mImageLoader.displayImage(responseString, view, mDisplayOptions);
						// The pairing is stored only after a non-empty body, so a failed lookup is
						// retried on the next call.
						saveImageUrlMap(allUrl, responseString);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {

				}
			});
		}
	}

	/**
	 * Works like displayGetImage, but once the bitmap has loaded it sets succView's background to
	 * the succImage resource. A failed or cancelled load leaves that background unchanged.
	 */
	public void displayGetImageAndSuccImage(final String url,
			RequestParams params, final ImageView view, final View succView,
			final int succImage) {
		final String allUrl =
				AsyncHttpClient.getUrlWithQueryString(true, url, params);
		String realUrl = mSharedPreferences.getString(allUrl, null);
		if (realUrl != null) {
			mImageLoader.displayImage(realUrl, view, mDisplayOptions,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View loadingView) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View loadingView,
								FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View loadingView,
								Bitmap loadedImage) {
							succView.setBackgroundResource(succImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View loadingView) {

						}
					});
		} else {
			mHttpHandler.get(url, params, new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					if (!TextUtils.isEmpty(responseString)) {
						mImageLoader.displayImage(responseString, view, mDisplayOptions,
								new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(String imageUri,
											View loadingView) {

									}

									@Override
									public void onLoadingFailed(String imageUri,
											View loadingView, FailReason failReason) {

									}

									@Override
									public void onLoadingComplete(String imageUri,
											View loadingView, Bitmap loadedImage) {
										succView.setBackgroundResource(succImage);
									}

									@Override
									public void onLoadingCancelled(String imageUri,
											View loadingView) {

									}
								});
						saveImageUrlMap(allUrl, responseString);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {

				}
			});
		}
	}

	/**
	 * The bitmap goes to the listener instead of a view. An empty body and an HTTP failure are
	 * both reported through onLoadingFailed with the bare url, a null view and a null reason, so
	 * the listener must accept nulls.
	 */
	public void loadGetImage(final String url, RequestParams params,
			final ImageLoadingListener listener) {
		final String allUrl =
				AsyncHttpClient.getUrlWithQueryString(true, url, params);
		String realUrl = mSharedPreferences.getString(allUrl, null);
		if (realUrl != null) {
			mImageLoader.loadImage(realUrl, listener);
		} else {
			mHttpHandler.get(url, params, new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					if (!TextUtils.isEmpty(responseString)) {
						mImageLoader.loadImage(responseString, listener);
						saveImageUrlMap(allUrl, responseString);
					} else {
						listener.onLoadingFailed(url, null, null);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					listener.onLoadingFailed(url, null, null);
				}
			});
		}
	}

	/**
	 * The map key is the URL itself, and the GET is sent without params.
	 */
	public void displayImage(final ImageView view, final String url) {
		String realUrl = mSharedPreferences.getString(url, null);
		if (realUrl != null) {
			mImageLoader.displayImage(realUrl, view, mDisplayOptions);
		} else {
			mHttpHandler.get(url, null, new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					if (!TextUtils.isEmpty(responseString)) {
						mImageLoader.displayImage(responseString, view, mDisplayOptions);
						saveImageUrlMap(url, responseString);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {

				}
			});
		}
	}

	/**
	 * Skips the map because url is already the image URL.
	 */
	public void displayImage(String url, ImageView view) {
		mImageLoader.displayImage(url, view, mDisplayOptions);
	}

	/**
	 * Blocks until the bitmap is decoded. The key includes a query string only when params is
	 * non-null, which matches getImageUrlSync, so both methods share map entries.
	 */
	public Bitmap loadImageSync(String url, RequestParams params) {
		String bitmapUrl = url;
		if (params != null)
			bitmapUrl =
					AsyncHttpClient.getUrlWithQueryString(true, url, params);
		Bitmap result = null;
		String realUrl = mSharedPreferences.getString(bitmapUrl, null);
		if (realUrl != null) {
			result = mImageLoader.loadImageSync(realUrl);
		} else {
			String urlResult = mHttpHandler.getSync(url, params);
			if (!TextUtils.isEmpty(urlResult)) {
				saveImageUrlMap(bitmapUrl, urlResult);
			}
			result = mImageLoader.loadImageSync(urlResult);
		}
		return result;
	}

	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background, so a
	 * lookup right after this sees the new entry.
	 */
	private void saveImageUrlMap(String url, String image) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(url, image);
		editor.apply();
	}

	public String getImageUrlSync(String url, RequestParams params) {
		String bitmapUrl = url;
		if (params != null)
			bitmapUrl =
					AsyncHttpClient.getUrlWithQueryString(true, url, params);
		String result = mSharedPreferences.getString(bitmapUrl, null);

		if (result == null) {
			// A fetched URL is returned but not saved in the map.
			result = mHttpHandler.getSync(url, params);
		}
		return result;
	}

}

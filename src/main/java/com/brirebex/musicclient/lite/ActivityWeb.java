/*
 * Displays the page named by the url and name extras in a WebView, showing a progress indicator
 * until loading ends and a refresh button and tip after an error. The WebViewClient keeps links
 * starting with http, which includes https, inside the view and hands every other scheme to an
 * ACTION_VIEW intent. The download listener does the same with download links. mIsErr is shared
 * between the error callback, the delayed reveal after onPageFinished, and refresh. Back walks the
 * page history before tearing the WebView down.
 */
package com.brirebex.musicclient.lite;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brirebex.musicclient.common.MRadarUtil;
import com.brirebex.musicclient.widget.BallProgressBar;

public class ActivityWeb extends ActivityBase implements View.OnClickListener {
	private WebView mWebView;
	private FrameLayout mContentView;
	private Button mRefreshInPage;
	private TextView mRefreshTip;
	private BallProgressBar mProgress;
	/**
	 * Set by onReceivedError and cleared only by refresh. While it is true, the delayed reveal
	 * leaves the error views showing.
	 */
	private boolean mIsErr = false;

	public static void toActivity(Context context, String url, String name) {
		Intent intent = new Intent(context, ActivityWeb.class);
		intent.putExtra("url", url);
		intent.putExtra("name", name);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		mRefreshInPage = (Button) findViewById(R.id.refresh_in_page);
		mRefreshInPage.setVisibility(View.GONE);
		mRefreshTip = (TextView) findViewById(R.id.refresh_tip);
		mRefreshTip.setVisibility(View.GONE);
		String name = getIntent().getStringExtra("name");
		setTitle(name);
		mProgress = (BallProgressBar) findViewById(R.id.progress);
		mProgress.setVisibility(View.VISIBLE);
		mContentView = (FrameLayout) findViewById(R.id.content_view);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setDownloadListener(new BelletoWebViewDownLoadListener());
		String url = getIntent().getStringExtra("url");
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the URL itself; true means an outside app
				// was asked to handle it.
				boolean ret = false;
				if (url.startsWith("http")) {

				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						MRadarUtil.show(ActivityWeb.this,
								R.string.no_cloud_music);
					}
					ret = true;
				}
				return ret;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The reveal runs one second after the finish callback and checks mIsErr only
				// then, because the finish callback also fires for pages that failed.
				mRefreshInPage.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!mIsErr) {
							mProgress.setVisibility(View.GONE);
							mWebView.setVisibility(View.VISIBLE);
							mRefreshInPage.setVisibility(View.GONE);
							mRefreshTip.setVisibility(View.GONE);
						}
					}
				}, 1000);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				mIsErr = true;
				// Failures whose URL starts with this prefix leave the current views unchanged,
				// although mIsErr is still set above.
				if (failingUrl.startsWith("orpheus")) {

				} else {
					mWebView.setVisibility(View.INVISIBLE);
					mProgress.setVisibility(View.GONE);
					mRefreshTip.setVisibility(View.VISIBLE);
					mRefreshInPage.setVisibility(View.VISIBLE);
					mRefreshInPage.setOnClickListener(ActivityWeb.this);
				}
			}
		});
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
	}

	@Override
	public void onThemeChange(int theme) {
		int color = getResources().getColor(theme);
		findViewById(R.id.bottom_bar).setBackgroundColor(color);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While there is history, back goes one entry back and consumes the key. Otherwise the
			// WebView is detached and destroyed before the activity finishes.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			} else {
				mContentView.removeView(mWebView);
				mWebView.removeAllViews();
				mWebView.destroy();
				finish();
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	private class BelletoWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				mContentView.removeView(mWebView);
				mWebView.removeAllViews();
				mWebView.destroy();
				finish();
			}
			break;
		case R.id.refresh_in_page:
			refresh();
			break;
		case R.id.refresh:
			refresh();
			break;

		default:
			break;
		}

	}

	private void refresh() {
		mRefreshInPage.setVisibility(View.GONE);
		mRefreshTip.setVisibility(View.GONE);
		mWebView.setVisibility(View.INVISIBLE);
		// Cleared before reload so that the next finish callback can reveal the page again.
		mIsErr = false;
		mWebView.reload();
		mProgress.setVisibility(View.VISIBLE);
	}
}

package com.galmemex.jci.dalseojc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Shows the page of the "LinkUrl" extra. The page's WebViewCall "login" message opens
 * LoginActivity, and a successful login reloads the page.
 */
public class WebViewActivity extends Activity {
	protected static final int LOGIN_FROM_WEBVIEW = 0;

	private ProgressBar mProgressBar;
	private WebView mWebView;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentLayout());

		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setAllowFileAccess(false);
		mWebView.addJavascriptInterface(new WebViewCall(), "WebViewCall");

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				mProgressBar.setProgress(progress);
				super.onProgressChanged(view, progress);
			}
		});

		final Activity activity = this;
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mProgressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mProgressBar.setVisibility(View.INVISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, "Loading failed" + description, Toast.LENGTH_SHORT).show();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		mWebView.loadUrl(getPageUrl());
	}

	protected int getContentLayout() {
		return R.layout.webview;
	}

	protected String getPageUrl() {
		Bundle extras = getIntent().getExtras();
		return extras == null ? null : extras.getString("LinkUrl");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOGIN_FROM_WEBVIEW && resultCode == RESULT_OK)
			mWebView.loadUrl(getPageUrl());
	}

	public class WebViewCall {
		@JavascriptInterface
		public void setMessage(String msg, String cmd) {
			if (msg.equals("login")) {
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				Bundle bundle = new Bundle();
				// LoginActivity answers RESULT_OK to a caller it knows by this name.
				bundle.putString("Activity", WebViewActivity.this.getClass().getSimpleName());
				intent.putExtras(bundle);
				startActivityForResult(intent, LOGIN_FROM_WEBVIEW);
			}
		}
	}
}

/*
 * Shows one page of the app's site in a WebView built in code, with a spinner dialog while a page
 * loads.
 */
package com.quaravel.campussecret.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaravel.campussecret.AbstractSecretActivity;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.network.AQWork;

/**
 * Shows a page of the app's site under a title.
 */
public class WebViewActivity extends AbstractSecretActivity {
	private static final String EXTRA_URL = "url";
	private static final String EXTRA_TITLE = "title";
	private WebView webView;

	/**
	 * Opens AQWork.DEFAULT_HOST + path ("" is the site's root) titled by titleResId, 0 for the
	 * app's name.
	 */
	public static void startFrom(Activity activity, String path, int titleResId) {
		// One leading slash is dropped so the path joins DEFAULT_HOST cleanly: "/about" becomes
		// "about".
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra(EXTRA_URL, AQWork.DEFAULT_HOST + path);
		// A title of 0 is replaced by the app's name.
		intent.putExtra(EXTRA_TITLE, titleResId == 0 ? R.string.app_name : titleResId);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The dialog is not shown over a screen that is closing.
				if (!isFinishing()) {
					progressDialog.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Dismissed only when showing, since a page can finish without having shown it.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
		setContentView(webView);
		setActionBarTitle(getIntent().getIntExtra(EXTRA_TITLE,
				R.string.app_name));

		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the screen goes, so its window does not outlive the
		// activity.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		webView.destroy();
		super.onDestroy();
	}
}

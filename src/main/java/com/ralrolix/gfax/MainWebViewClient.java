/*
 * Decides where the WebView's links go: local file pages load in the same WebView, and anything
 * else opens in another app through ACTION_VIEW.
 */
package com.ralrolix.gfax;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class MainWebViewClient extends WebViewClient {

	final Main activity;
	
	MainWebViewClient(final Main activity){
		this.activity=activity;
	}
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	
		Log.d("webviewurl", "shouldOverrideUrlLoading:" + url);
		if (url.startsWith("file://")) {
			Log.d("webviewurl", "shouldOverrideUrlLoading new:" + url);
			// Returning false lets the WebView load inbox pages on its own.
			if (url.contains("/inbox/")) {
				return false;
			}
			view.loadUrl(url);
			Log.e("MIAN", "new url=" + url);
			// The first local page other than login.html ends first launch and starts FaxService:
			// opening index.html does this, opening login.html does not.
			if (activity.firstLaunch) {
				if (!url.endsWith("login.html")) {
					activity.firstLaunch = false;
					activity.startFaxService();
				}
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
		}

		return true;
    }
}

/*
 * Callbacks a web view interactor uses to drive page display and navigation.
 */
package com.obsaria.sdk.interfaces;

import android.webkit.WebView;

public interface BaseCallbackContract {
	void onDisplayWebView();
	void loadPage(String url);
	void stopLoading(WebView webView);
	void goBack(WebView webView);
	void onNoNetwork();
}

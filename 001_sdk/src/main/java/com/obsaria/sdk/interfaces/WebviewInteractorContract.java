package com.obsaria.sdk.interfaces;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/**
 * Handles WebView page events for a screen; every event also gets the request Bundle and the
 * listener to report back to.
 */
public interface WebviewInteractorContract<T extends BaseCallbackContract> {
	void onPageStarted(WebView webView, String url, Bundle bundle, T listener);
	void onPageFinished(WebView webView, String url, Bundle bundle, T listener);
	void onReceivedError(WebView webView, int errorCode, String description, String failingUrl, Bundle bundle, T listener);
	void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error, Bundle bundle, T listener);
	/**
	 * Called once the WebView exists, before any page has been loaded.
	 */
	void onWebViewReady(T listener);
	void cleanUp();
}

/*
 * Declares the WebView event hooks that an interactor implements for one callback type T.
 * onWebViewReady starts processing, the page and error hooks pass on WebView events, and cleanUp
 * ends the flow. Each event hook receives the bundle and the listener as arguments.
 */
package com.obsaria.sdk.interfaces;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/**
 * Contract for interactors handling the WebView events of a flow.
 * <p>
 * onWebViewReady is the entry point of the processing of data.
 */

public interface WebviewInteractorContract<T extends BaseCallbackContract> {

    void onWebViewReady(T mCallback);

    void onPageStarted(WebView webView, String url, Bundle bundle, T listener);

    void onPageFinished(WebView webView, String url, Bundle bundle, T listener);

    void onReceivedError(WebView webView,
                         int errorCode,
                         String description,
                         String failingUrl,
                         Bundle bundle,
                         T listener);

    void onReceivedSslError(WebView webView,
                            SslErrorHandler handler,
                            SslError sslError,
                            Bundle bundle,
                            T listener);

    /**
     * Receives the requested URL. LightboxInteractor also calls it from onPageStarted, so its
     * callback-URL check runs from both hooks.
     */
    void handleShouldInterceptRequest(WebView webView,
                                      String url,
                                      Bundle bundle,
                                      T listener);


    void cleanUp();
}

/*
 * Decides popup navigation: back presses and the eghl:close_pop signal step back through WebView
 * history or finish the activity, and every finished page gets the close script injected again.
 */
package com.obsaria.sdk.popup;

import android.webkit.WebView;

import com.obsaria.sdk.ELogger;

public class PopupPresentor {

    private static final String TAG = "PopupPresentor";

    private PopupView view;

    public PopupPresentor(PopupView view) {
        this.view = view;
    }

    public void onBackPress(WebView webView) {
        if (webView.canGoBack()) {
            this.view.goBack(webView);
        } else {
            this.view.goFinish();
        }
    }

    public void onPageStarted(WebView webview, String url){
        // Only an exact match acts; other URLs are ignored and load normally.
        if(url.equals("eghl:close_pop")){
            ELogger.d(TAG, "onPageStarted: close detected");
            if (webview.canGoBack()) {
                this.view.goBack(webview);
            } else {
                this.view.goFinish();
            }
        }
    }

    public void onPageFinished(WebView view) {
        this.view.injectScript(view);
    }

}

/*
 * Actions PopupPresentor asks of the popup screen: going back in history, finishing, and script
 * injection.
 */
package com.obsaria.sdk.popup;

import android.webkit.WebView;

public interface PopupView {

    void goBack(WebView webview);
    void goFinish();
    void injectScript(WebView webview);

}

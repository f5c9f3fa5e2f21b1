/*
 * Relays PopupClient's new-window and page-start events back to its PopupClientView, adding no
 * logic of its own.
 */
package com.obsaria.sdk.popup;

import android.os.Message;
import android.webkit.WebView;

public class PopupClientPresentor {

    private PopupClientView view;

    public PopupClientPresentor(PopupClientView view){
        this.view = view;
    }

    public void onReady(WebView webView, Message resultMsg){
        this.view.setupClient(webView, resultMsg);
    }

    /**
     * Each page start in a captured window opens a popup activity.
     */
    public void onPageStarted(String url) {
        this.view.startPopupActivity(url);
    }
}

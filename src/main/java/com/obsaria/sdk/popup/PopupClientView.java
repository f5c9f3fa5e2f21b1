/*
 * Callbacks PopupClientPresentor invokes to hand over a new window and to launch popups.
 */
package com.obsaria.sdk.popup;

import android.os.Message;
import android.webkit.WebView;

public interface PopupClientView {

    void setupClient(WebView view, Message resultMsg);

    void startPopupActivity(String url);

}

package com.obsaria.sdk.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.sdk.ELogger;

/**
 * Chrome client that catches new-window requests from the payment page and opens each in a
 * PopupActivity.
 */
public class PopupClient extends WebChromeClient implements PopupClientView {

    private static final String TAG = "PopupClient";

    private final Context context;
    private WebView webView;
    private PopupClientPresentor presentor;

    public PopupClient(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;

        presentor = new PopupClientPresentor(this);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        presentor.onReady(view, resultMsg);

        // Returning true means the window request is handled; setupClient must send resultMsg.
        return true;
    }


    @Override
    public void setupClient(WebView view, Message resultMsg) {

        // This client's own WebView, never the host's, takes the window; its page starts launch
        // popups.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                presentor.onPageStarted(url);
            }
        });

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        // The transport target is this client's own WebView, not the view argument.
        transport.setWebView(webView);
        resultMsg.sendToTarget();
        // WebView takes only a window that has not navigated yet, so the next window gets a new one.
        webView = new WebView(context);
    }


    @Override
    public void startPopupActivity(String url) {

        ELogger.d(TAG, "onPageStarted: popup "+url);

        Intent intent = new Intent(this.context, PopupActivity.class);
        intent.putExtra("URL",url);
        // CLEAR_TOP reuses an existing PopupActivity on the back stack rather than stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.context.startActivity(intent);
    }
}

/*
 * Shows a popup page in its own WebView, loading the URL passed in the "URL" extra. WebClient
 * forwards page starts and finishes to PopupPresentor, which re-injects a close-override script
 * after each load. When that script navigates to eghl:close_pop, or on a back press, the presenter
 * steps back in history or finishes the activity through the PopupView callbacks here.
 */
package com.obsaria.sdk.popup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.android.sdk.R;

public class PopupActivity extends Activity implements PopupView {

    private static final String TAG = "PopupActivity";

    private WebView webView;
    /**
     * Replaces window.close so that a page calling it navigates to eghl:close_pop instead, a URL
     * that PopupPresentor.onPageStarted watches for.
     */
    String scriptClose = "window.close = function (close) {return function (url, name, features)" +
            "{return window.location = \"eghl:close_pop\";};}(window.open);";

    PopupPresentor presentor = new PopupPresentor(this);



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        Intent intent = getIntent();

        String url = intent.getStringExtra("URL");

        webView = findViewById(R.id.popupView);
        webView.setWebViewClient(new WebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        // With multiple windows off, window.open loads into this same WebView instead of
        // requesting a new one.
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new PopupClient(this, webView));

        webView.loadUrl(url);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        presentor.onBackPress(webView);
    }

    public class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            presentor.onPageStarted(view, url);

            Log.d(TAG, "onPageStarted: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every load, since each new page starts without the overridden
            // window.close.
            presentor.onPageFinished(view);
        }
    }

    @Override
    public void goBack(WebView view) {
        view.goBack();
    }

    @Override
    public void goFinish() {
        finish();
    }

    @Override
    public void injectScript(WebView webView) {

        // A javascript: URL runs the script inside the page currently loaded.
        webView.loadUrl("javascript: "+scriptClose);

    }
}

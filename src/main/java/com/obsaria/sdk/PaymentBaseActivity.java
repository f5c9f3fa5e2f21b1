package com.obsaria.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.popup.PopupClient;

/**
 * Base of the payment and lightbox screens: one WebView behind a progress view, the progress
 * shown first.
 */
public class PaymentBaseActivity extends Activity {

    private WebView webView;
    private View progressView;
    private TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold webView, progressView and progressText. The setup below uses them
        // directly.
        setContentView(R.layout.activity_payment);
        webView = findViewById(R.id.webView);
        progressView = findViewById(R.id.progressView);
        progressText = findViewById(R.id.progressText);

        WebSettings settings = webView.getSettings();
        // The JavaScript bridge and the injected scripts need JavaScript.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with the next line, this lets window.open reach the chrome client's window
        // handling instead of loading in this same WebView.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // A page's window.open goes to a PopupActivity.
        webView.setWebChromeClient(new PopupClient(this, new WebView(this)));
        // Every screen starts on the progress view until showWebView is called.
        showProgress();
    }

    public WebView getWebView() {
        return webView;
    }

    public TextView getProgressText() {
        return progressText;
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the WebView's layout space while the progress view covers it.
        webView.setVisibility(View.INVISIBLE);
    }

    public void showWebView() {
        progressView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }
}

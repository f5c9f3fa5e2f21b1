/*
 * Declares what a payment screen must do: show loading, verifying and progress states, dialogs and
 * toasts, drive a WebView, report expiry or timeouts, and finish with a result code and Intent.
 */
package com.obsaria.sdk.payment;

import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public interface PaymentView {

    void showLoading();

    void showVerifying();

    void showInProgress();

    void showExitDialog();

    void showNoNetworkToast();

    void showPage();

    void loadPage(String url);

    void readContentResult(WebView mWebView);

    void stopLoading(WebView webview);

    void goBack(WebView webview);

    void readCancelURL(WebView webView);

    void finish(int resultCode, Intent data, boolean param);

    void paymentExpired();

    void timeoutStarted();

    void showSslDialogError(SslErrorHandler handler);

    void injectClosePopupScript(WebView webView);

    void waitForGateway();

}

package com.obsaria.sdk.payment;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.obsaria.sdk.Utils;
import com.obsaria.sdk.interfaces.WebviewInteractorContract;

/**
 * Presenter for the payment screen: forwards WebView events to the two interactors and turns their
 * callbacks back into view calls.
 */
public class PaymentPresentor implements OnPaymentListener {

    private PaymentView paymentView;
    private PaymentInteractorContract interactor;
    private WebviewInteractorContract<OnPaymentListener> webInterActor;
    private Bundle params = null;

    public PaymentPresentor(PaymentView paymentView, Context context, Bundle params) {
        this.paymentView = paymentView;
        this.params = params;
        interactor = new PaymentInteractor(context, params);
        webInterActor = new HostInteractor(context, params);
    }

    public void onBackpress() {
        paymentView.showExitDialog();
    }

    public void onExit(String currentURL, String cancelURL) {
        interactor.onExit(this, currentURL, cancelURL );
    }

    public void onReadReturned(String currentURL, String returnURL) {
        interactor.onHasResult(currentURL, returnURL, this);
    }

    @Override
    public void onFinish(int resultCode, Intent data, boolean isParams) {
        paymentView.finish(resultCode, data, isParams);
    }

    @Override
    public void onNoNetwork() {
        paymentView.showNoNetworkToast();
        // The no-network path always ends the screen with code -5454 and a fixed message; isParams
        // is false here.
        paymentView.finish(-5454, Utils.buildExtra(-5454, "No Internet connection", ""), false);
    }


    @Override
    public void onDisAllowExit() {
        paymentView.showInProgress();
    }

    @Override
    public void onWillVerify() {
        // Verification is started before the view switches to its verifying state.
        interactor.onVerify(params, this);
        paymentView.showVerifying();
    }

    @Override
    public void onReadJSON(WebView webView) {
        paymentView.readContentResult(webView);
    }

    @Override
    public void onReadCancelURL(WebView webview) {
        paymentView.readCancelURL(webview);
    }

    @Override
    public void onPaymentExpired() {
        // Back is blocked first so the user cannot leave while the expired payment is being
        // verified.
        interactor.preventBack();
        onWillVerify();
        // Order matters: preventBack, then verify, then notify the view of expiry.
        paymentView.paymentExpired();
    }

    @Override
    public void onDisplayWebView() {
        paymentView.showPage();
    }

    @Override
    public void loadPage(String url) {

        paymentView.loadPage(url);

    }

    @Override
    public void stopLoading(WebView webView) {

        paymentView.stopLoading(webView);

    }

    @Override
    public void goBack(WebView webview) {
        paymentView.goBack(webview);
    }

    @Override
    public void onPaymentTimeoutStarted() {
        paymentView.timeoutStarted();
    }

    @Override
    public void onWaitForGateway() {
        paymentView.waitForGateway();
    }

    public void onPageStarted(WebView webview, String url){
        webInterActor.onPageStarted(webview, url, params, this);
    }

    public void onPageFinished(WebView webview, String url) {
        // The host interactor sees the finished page before the payment interactor is told the
        // gateway has loaded.
        webInterActor.onPageFinished(webview, url, params, this);
        this.interactor.gatewayLoaded(this);
    }

    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        // The SSL decision is left to the view, which receives the handler and must proceed or
        // cancel it.
        paymentView.showSslDialogError(handler);
    }

    public void onReceivedError(WebView mwebview, int errorCode, String description, String failingUrl) {
        this.webInterActor.onReceivedError(mwebview, errorCode, description, failingUrl, params, this);
    }

    public void onWebViewReady() {
        this.webInterActor.onWebViewReady(this);
    }

    /**
     * Releases both interactors; call when the screen is torn down.
     */
    public void cleanUp(){
        this.interactor.cleanUp();
        this.webInterActor.cleanUp();
    }

}

/*
 * Sits between PaymentActivity and two interactors: PaymentInteractor for payment state and
 * HostInteractor for WebView page events, both built from the same launch Bundle. It passes itself
 * as the OnPaymentListener callback, and each callback is relayed to the PaymentView. The view
 * must call onWebViewReady after construction to start the flow, and cleanUp when it is destroyed.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.obsaria.sdk.Utils;
import com.obsaria.sdk.interfaces.WebviewInteractorContract;

public class PaymentPresentor implements OnPaymentListener {

    private PaymentInteractorContract interactor;
    private PaymentView paymentView;
    private WebviewInteractorContract<OnPaymentListener> webInteractor;
    private Bundle params;

    public PaymentPresentor(PaymentView view, Context c, Bundle params) {
        this.paymentView = view;
        this.params = params;

        this.interactor = new PaymentInteractor(c, params);
        this.webInteractor = new HostInteractor(c, params);

    }


    public void onBackPress() {
        paymentView.showExitDialog();
    }


    public void onExit(String currentURL, String cancelURL) {
        interactor.onExit(this, currentURL, cancelURL);
    }

    public void onReadReturned(String result, String htmlContent) {
        interactor.onHasResult(result, htmlContent, this);
    }

    @Override
    public void onFinish(int resultCode, Intent data, boolean clearPage) {
        paymentView.finish(resultCode, data, clearPage);
    }

    /**
     * Shows the toast and then finishes with code -5454 and an extra built from that code and
     * message, leaving the page loading.
     */
    @Override
    public void onNoNetwork() {
        paymentView.showNoNetworkToast();
        paymentView.finish(-5454, Utils.buildExtra(-5454, "No Internet connection", ""), false);
    }

    @Override
    public void onDisallowExit() {
        paymentView.showInProgress();
    }


    /**
     * Starts verification in the interactor and shows the verifying overlay. That overlay stops
     * the activity from handling further page-finished events.
     */
    @Override
    public void onWillVerify() {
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


    /**
     * preventBack runs before verification so that back presses are handled by the interactor's
     * blocking rules; the expiry toast follows the verifying overlay.
     */
    @Override
    public void onPaymentExpired() {
        interactor.preventBack();
        onWillVerify();
        paymentView.paymentExpired();
    }


    @Override
    public void onDisplayWebView() {
        paymentView.showPage();
    }

    @Override
    public void loadPage(String urlToLoad) {
        paymentView.loadPage(urlToLoad);
    }

    @Override
    public void stopLoading(WebView webView) {
        paymentView.stopLoading(webView);
    }

    @Override
    public void goBack(WebView webView) {
        paymentView.goBack(webView);
    }

    @Override
    public void onPaymentTimeoutStarted() {
        paymentView.timeoutStarted();
    }


    @Override
    public void onWaitForGateway() {
        paymentView.waitForGateway();
    }


    public void onPageStarted(WebView view, String url){
        webInteractor.onPageStarted(view,url,params,this);

    }

    /**
     * The web interactor sees the page first, then the payment interactor is told that the gateway
     * page has loaded.
     */
    public void onPageFinished(WebView view, String url){
        webInteractor.onPageFinished(view,url,params,this);
        interactor.gatewayLoaded(this);
    }

    public void handleShouldInterceptRequest(WebView view, String url){
        webInteractor.handleShouldInterceptRequest(view,url,params,this);
    }

    public void onReceivedError(WebView wv, final int err, String description, final String site){
        webInteractor.onReceivedError(wv,err,description,site,params,this);
    }

    /**
     * Cancels the SSL error immediately, without asking the view to show its SSL dialog.
     */
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error){
        handler.cancel();
    }

    public void onWebViewReady(){
        webInteractor.onWebViewReady(this);
    }

    public void cleanUp(){
        interactor.cleanUp();
        webInteractor.cleanUp();
    }



}

/*
 * Presenter between the activity and a LightboxInteractor built from the same context and bundle.
 * Page events from the activity go to the interactor along with the bundle and this object as
 * listener. The interactor answers through the listener methods, which become calls on the
 * MasterpassView. Back presses and the exit choice also pass through here.
 */
package com.obsaria.sdk.masterpass;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.obsaria.sdk.Utils;
import com.obsaria.sdk.interfaces.WebviewInteractorContract;

public class LightboxPresentor implements LightboxListener {
	
	private WebviewInteractorContract webInteractor;
	private final MasterpassView view;
	private final Bundle params;
	
	public LightboxPresentor(MasterpassView view, Context context, Bundle bundle) {
		this.view = view;
		params = bundle;
		webInteractor = new LightboxInteractor(context, bundle);
	}
	
	public void onPageStarted(WebView view, String url) {
		webInteractor.onPageStarted(view, url, params, this);
	}
		

	public void onPageFinished(WebView webView, String url) {
		webInteractor.onPageFinished(webView, url, params, this);
	}

	/**
	 * Passes only the handler on; the error itself is never inspected.
	 */
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		this.view.showSslDialogError(handler);
	}

	public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
		webInteractor.onReceivedError(webView, errorCode, description, failingUrl, params, this);
	}

	@Override
	public void onDisplayWebView() {
		view.displayWebview();
	}

	@Override
	public void loadPage(String page) {
	}

	@Override
	public void stopLoading(WebView webView) {
		view.stopLoading(webView);
	}

	@Override
	public void goBack(WebView webView) {
		view.goBack(webView);
	}

	@Override
	public void onFinish(int result, Intent data) {
		view.onFinish(result, data);
	}

	@Override
	public void onNoNetwork() {
		this.view.showNoNetworkToast();
		// Closes the screen with result code -5454, and passes the same code and a fixed message
		// to Utils.buildExtra for the result intent.
		this.view.onFinish(-5454, Utils.buildExtra(-5454, "No Internet connection", ""));
	}

	@Override
	public void loadData(String data) {
		view.loadData(data);
	}

	/**
	 * Back never navigates the web view directly; it only asks the view for exit confirmation.
	 */
	public void onBackPress() {
		view.onShowExitDialog();
	}

	public void onWebViewReady() {
		webInteractor.onWebViewReady(this);
	}

	public void onExit() {
		// Same pattern as onNoNetwork but with code -999; the activity calls this from the exit
		// dialog's Exit button.
		Intent data = Utils.buildExtra(-999, "Buyer cancelled", "");
		onFinish(-999, data);
	}
	
}

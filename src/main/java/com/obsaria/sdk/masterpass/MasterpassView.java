/*
 * Screen operations the presenter asks of its activity: dialogs, toasts, loading content, web view
 * navigation, injecting the close script and finishing with a result.
 */
package com.obsaria.sdk.masterpass;

import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public interface MasterpassView {
	void showSslDialogError(SslErrorHandler handler);
	void showNoNetworkToast();
	void loadData(String data);
	void loadPage(String url);
	void displayWebview();
	void onShowExitDialog();
	void onFinish(int result, Intent data);
	void stopLoading(WebView webView);
	void goBack(WebView webView);
	void injectClosePopupScript(WebView webView);
}

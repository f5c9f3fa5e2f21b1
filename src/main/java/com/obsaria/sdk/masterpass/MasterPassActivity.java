/*
 * Hosts the web flow in the base activity's WebView and implements MasterpassView for the
 * presenter. onCreate reads the exit-dialog texts from the intent extras, installs a client that
 * forwards page events, then creates the presenter and signals that the web view is ready. The
 * presenter calls back in here to load content, show dialogs and toasts, and finish with a result.
 */
package com.obsaria.sdk.masterpass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.ELogger;
import com.obsaria.sdk.PaymentBaseActivity;

public class MasterPassActivity extends PaymentBaseActivity implements MasterpassView {
	
	private static final String TAG = "MasterPassActivity";	
	String exitTitle = "";
	String exitMessage = "";
	LightboxPresentor presentor;
	private Bundle bundle;
	
	/**
	 * When run in a page, replaces window.close with a function that sets window.location to a
	 * custom-scheme URL, so a page trying to close itself navigates there instead.
	 */
	private final String closeScript = "window.close = function (close) {return function (url, name, features){return window.location = \"eghl:close_pop\";};}(window.open);";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ELogger.d(TAG, "onCreate: ");
		// Assumes the launching intent carries extras; the same bundle is also handed to the
		// presenter.
		bundle = getIntent().getExtras();
		getWebView().setWebViewClient(new MasterPassWeb());
		exitTitle = bundle.getString("ExitTitle");
		exitMessage = bundle.getString("ExitMessage");
		// TextUtils.isEmpty covers both null and empty, so either falls back to the string
		// resource.
		if (TextUtils.isEmpty(exitTitle))
			exitTitle = getResources().getString(R.string.eghl_cancel_dialog_title);
		if (TextUtils.isEmpty(exitMessage))
			exitMessage = getResources().getString(R.string.eghl_cancel_dialog_message);
		presentor = new LightboxPresentor(this, this, bundle);
		// Must follow the presenter assignment, because the client's callbacks dereference the
		// presentor field.
		presentor.onWebViewReady();
	}
	
	/**
	 * Holds no logic of its own; each override passes the event to the presenter.
	 */
	class MasterPassWeb extends WebViewClient {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			presentor.onPageStarted(view, url);
		}
		
		@Override
		public void onPageFinished(WebView webView, String url) {
			presentor.onPageFinished(webView, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			presentor.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			presentor.onReceivedSslError(view, handler, error);
		}
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour, so back shows the exit dialog instead of closing
		// the activity.
		presentor.onBackPress();
	}
	
	@Override
	public void onShowExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(exitTitle);
		builder.setMessage(exitMessage);
		builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				presentor.onExit();
			}
		});
		// Cancel has no action; the dialog is dismissed and the flow continues.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void showSslDialogError(final SslErrorHandler handler) {
		ELogger.e(TAG, "onReceivedSSLError: ");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.eghl_ssl_error_dialog_title);
		builder.setMessage(R.string.eghl_ssl_error_dialog_message);
		// Not cancelable and with Cancel as its only button, so the dialog ends only through
		// handler.cancel().
		builder.setCancelable(false);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void showNoNetworkToast() {
		Toast.makeText(this, R.string.eghl_no_internet_connection, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void loadData(String data) {
		getWebView().loadData(data, "text/html", "UTF-8");
	}

	@Override
	public void loadPage(String url) {
		getWebView().loadUrl(url);
	}

	@Override
	public void displayWebview() {
		showWebView();
	}

	@Override
	public void onFinish(int result, Intent data) {
		// The result code and intent go to the activity that started this one before the screen
		// closes.
		setResult(result, data);
		finish();
	}

	@Override
	public void stopLoading(WebView webView) {
		webView.stopLoading();
	}

	@Override
	public void goBack(WebView webView) {
		webView.goBack();
	}

	@Override
	public void injectClosePopupScript(WebView webView) {
		// A javascript: URL runs closeScript in the current page instead of navigating away.
		webView.loadUrl("javascript: "+closeScript);
	}
}

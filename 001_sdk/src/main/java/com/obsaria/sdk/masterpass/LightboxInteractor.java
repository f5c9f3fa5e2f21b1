package com.obsaria.sdk.masterpass;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.obsaria.sdk.ELogger;
import com.obsaria.sdk.Utils;

import java.io.IOException;
import java.util.Set;

/**
 * Builds the lightbox page from assets and turns its callback URL into an activity result.
 */
public class LightboxInteractor implements LightboxInteractorContract {
	
	private static final String TAG = "LightboxInteractor";
	
	private final Context context;
	private final Bundle params;
	
	public LightboxInteractor(Context context, Bundle params) {
		this.context = context;
		this.params = params;
	}
	
	@Override
	public void onWebViewReady(LightboxListener listener) {
		// Without a network the screen finishes at once instead of loading a page.
		if(!Utils.isNetworkAvailable(context)) {
			listener.onNoNetwork();
			return;
		}
		proceedPairing(listener);
	}
		
	@Override
	public void onPageStarted(WebView web, String url, Bundle params, LightboxListener listener) {
		ELogger.d(TAG, "onPageStarted: "+url);
		// Any URL beginning with the callback URL ends the flow, so query strings and subpaths
		// match too. A missing callback key makes getString return null, and startsWith(null)
		// throws.
		if(url.startsWith(params.getString("MasterPassLightBoxCallBackURL"))) {
			ELogger.d(TAG, "onPageStarted: got the lightbox callback");
			Uri uri = Uri.parse(url);
			Set<String> queryParams = uri.getQueryParameterNames();
			Intent data = new Intent();
			// Every query parameter becomes a String extra under the same name. Only the first
			// value of a repeated key is kept.
			for(String key: queryParams) {
				String value = uri.getQueryParameter(key);
				data.putExtra(key, value);
				ELogger.d(TAG, "key: "+key+" value: "+value);
			}
			// 555 is the result code used when the lightbox returns through its callback URL.
			listener.onFinish(555, data);
		}
	}
	
	@Override
	public void onPageFinished(WebView webView, String url, Bundle params, LightboxListener listener) {
		ELogger.d(TAG, "onPageFinished: "+url);
		// The WebView is revealed after every finished page, including the first one.
		listener.onDisplayWebView();
	}

	@Override
	public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl, Bundle bundle, LightboxListener listener) {
		ELogger.e(TAG, "onReceivedError: "+errorCode+":: description: "+description);
		// -6767 is used as both the result code and the extra's code for load errors.
		Intent intent = Utils.buildExtra(-6767, errorCode+":"+description, "");
		// only a failed SSL handshake ends the lightbox
		if(errorCode==-11) {
			listener.onFinish(-6767, intent);
		}
	}

	/**
	 * SSL errors are handled by the presenter, which never forwards them here.
	 */
	@Override
	public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error, Bundle bundle, LightboxListener listener) {
		
	}

	@Override
	public void cleanUp() {
	}
	
	/**
	 * Fills the placeholders in lightbox.html with values from the request Bundle. Every
	 * placeholder is replaced in full.
	 */
	private void proceedPairing(LightboxListener listener) {
		try {
			String reqToken = params.getString("ReqToken");
			String pairingToken = params.getString("PairingToken");
			String merchantCheckoutId = params.getString("MasterPassCheckoutId");
			String lighboxCallback = params.getString("MasterPassLightBoxCallBackURL");
			String sciptURL = params.getString("MasterPassLightBoxJSURL");
			boolean requestBasic = params.getBoolean("MasterPassLightBoxRequestBasic");
			
			ELogger.d(TAG, "proceedPairing");
			String html = Utils.readFromAssets(context, "lightbox.html");
			// String.replace throws on a null replacement, so each key must be present. A missing
			// boolean becomes "false".
			html = html.replace("${requestToken}", reqToken);
			html = html.replace("${pairingRequestToken}", pairingToken);
			html = html.replace("${merchantCheckoutId}", merchantCheckoutId);
			html = html.replace("${requestBasicCheckout}", Boolean.valueOf(requestBasic).toString());
			html = html.replace("${callbackURL}", lighboxCallback);
			html = html.replace("${lightboxJS}", sciptURL);
			listener.loadData(html);
		} catch (IOException e) {
			// When the asset cannot be read, nothing is loaded and the listener is never told.
			e.printStackTrace();
		}
	}

}

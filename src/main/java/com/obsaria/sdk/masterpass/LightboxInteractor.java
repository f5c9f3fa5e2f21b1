/*
 * Runs a lightbox checkout page inside a WebView and reports the outcome to a LightboxListener.
 * onWebViewReady checks the network, fills placeholders in the lightbox.html asset with values
 * from the constructor bundle, and hands the HTML to listener.loadData. Each started or
 * intercepted URL is then compared with the callback URL from the per-call bundle. A match returns
 * that URL's query parameters as Intent extras through listener.onFinish. Finished pages ask the
 * listener to show the WebView, and among received errors only an SSL handshake failure ends the
 * flow.
 */
package com.obsaria.sdk.masterpass;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.sdk.ELogger;
import com.obsaria.sdk.Utils;
import com.obsaria.sdk.params.Params;

import java.io.IOException;
import java.util.Set;

public class LightboxInteractor implements LightboxInteractorContract {

    private static final String TAG = "LightboxInteractor";

    private final Context mContext;
    /**
     * Read only by proceedPairing; the event hooks use the bundle passed to each call instead.
     */
    private final Bundle mBundle;

    public LightboxInteractor(Context context, Bundle bundle) {
        mContext = context;
        mBundle = bundle;
    }

    @Override
    public void onWebViewReady(LightboxListener listener) {
        // Without a network the listener gets onNoNetwork and no page is built.
        if (!Utils.isNetworkAvailable(mContext)) {
            listener.onNoNetwork();
            return;
        }
        proceedPairing(listener);
    }

    @Override
    public void handleShouldInterceptRequest(WebView webView, String url, Bundle bundle, LightboxListener listener) {
        ELogger.d(TAG, "beforePageStarted: " + url);
        // This is a prefix match, so the callback URL followed by a query string still matches.
        // startsWith throws NullPointerException if the bundle has no callback URL.
        if (url.startsWith(bundle.getString(Params.MASTERPASS_LIGHTBOX_CALLBACK_URL))) {
            ELogger.d(TAG, "onPageStarted: got the lightbox callback");

            Uri uri = Uri.parse(url);
            Set<String> queryParams = uri.getQueryParameterNames();

            Intent data = new Intent();
            // Each distinct name appears once, and getQueryParameter returns its first value, so
            // ?a=1&a=2 yields the extra a = 1.
            for (String key : queryParams) {
                String value = uri.getQueryParameter(key);
                data.putExtra(key, value);
                ELogger.d(TAG, "key: " + key);
            }
            //Callback reached, hand the query parameters back to the listener.
            listener.onFinish(555, data);
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bundle bundle, LightboxListener listener) {
        handleShouldInterceptRequest(webView, url, bundle, listener);
    }

    @Override
    public void onPageFinished(WebView webView, String url, Bundle bundle, LightboxListener listener) {
        ELogger.d(TAG, "onPageFinished: " + url);
        listener.onDisplayWebView();
    }

    @Override
    public void onReceivedError(WebView webView,
                                int errorCode,
                                String description,
                                String failingUrl,
                                Bundle bundle,
                                LightboxListener listener) {

        ELogger.e(TAG, "onReceivedError: " + errorCode + ":: description: " + description);

        Intent data = Utils.buildExtra(-6767, errorCode + ":" + description, "");
        // The Intent is built for every error but sent only for this code; all other error codes
        // are just logged.
        if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            listener.onFinish(-6767, data);
        }
    }

    @Override
    public void onReceivedSslError(WebView webView,
                                   SslErrorHandler handler,
                                   SslError sslError,
                                   Bundle bundle,
                                   LightboxListener listener) {
    }

    @Override
    public void cleanUp() {
    }

    private void proceedPairing(LightboxListener listener) {
        try {
            String reqToken = mBundle.getString(Params.MASTERPASS_REQ_TOKEN);
            String pairingToken = mBundle.getString(Params.MASTERPASS_PAIRING_TOKEN);
            String merchantCheckoutId = mBundle.getString(Params.MASTERPASS_MERCHANT_CHECKOUT_ID);
            String lightboxCallback = mBundle.getString(Params.MASTERPASS_LIGHTBOX_CALLBACK_URL);
            String scriptURL = mBundle.getString(Params.MASTERPASS_LIGHTBOX_JS_URL);
            boolean requestBasic = mBundle.getBoolean(Params.MASTERPASS_LIGHTBOX_REQUEST_BASIC);

            ELogger.d(TAG, "proceedPairing");

            // Each replace swaps every literal occurrence, in this order, so a value that contains
            // a later placeholder such as ${callbackURL} is rewritten by the later step. A null
            // value makes replace throw NullPointerException, while a missing boolean reads as
            // false.
            String html = Utils.readFromAssets(mContext, "lightbox.html");
            html = html.replace("${requestToken}", reqToken);
            html = html.replace("${pairingRequestToken}", pairingToken);
            html = html.replace("${merchantCheckoutId}", merchantCheckoutId);
            html = html.replace("${requestBasicCheckout}", String.valueOf(requestBasic));
            html = html.replace("${callbackURL}", lightboxCallback);
            html = html.replace("${lightboxJS}", scriptURL);

            listener.loadData(html);

        } catch (IOException e) {
            // If the asset can't be read, only the stack trace is printed and the listener gets no
            // loadData call.
            e.printStackTrace();
        }
    }
}

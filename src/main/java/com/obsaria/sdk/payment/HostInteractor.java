package com.obsaria.sdk.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.sdk.EGHL;
import com.obsaria.sdk.ELogger;
import com.obsaria.sdk.Utils;
import com.obsaria.sdk.interfaces.WebviewInteractorContract;

/**
 * HostInteractor in Mobile SDK
 *
 * Handles the events of the hosted payment page shown in the WebView.
 *
 */
public class HostInteractor implements WebviewInteractorContract<OnPaymentListener> {
    private static final String TAG = "HostInteractor";
    private final Context context;
    private boolean timerHasStart = false;
    private CountDownTimer paymentTimer;
    private final String paymentGateway;
    private final Bundle params;
    private final EGHL eghl;
    private boolean triggerReturnUrl;

    /**
     * Constructor
     *
     * @param c      context
     * @param params Bundle information
     */
    public HostInteractor(Context c, Bundle params) {
        // The stored context is used later for the network check and for building the payment URL.
        this.context = c;
        this.params = params;
        this.eghl = EGHL.getInstance();
        // The gateway is resolved once here and reused for every payment URL built in
        // onWebViewReady.
        paymentGateway = eghl.readPaymentGateway(c, params);
        // A missing key reads as false. The value is passed unchanged as the clearPage flag of
        // onFinish.
        triggerReturnUrl = params.getBoolean("TriggerReturnURL");
    }

    /**
     * Parse url - handle return url
     *
     * @param view   WebView
     * @param url    String
     * @param params Bundle for extras
     * @param l      OnPaymentListener - payment event listener
     */
    public void handleShouldInterceptRequest(WebView view, String url, Bundle params, OnPaymentListener l) {
        // Both URLs are compared with their parameters stripped, and containment is enough. A
        // return URL reached with any query, or with a longer path that contains it, still
        // matches.
        if ((Utils.getURLWithoutParameters(url)).contains(Utils.getURLWithoutParameters(params.getString("MerchantReturnURL")))) {
            Uri uri = Uri.parse(url);
            // TxnStatus must be present and made only of digits. A value such as "-1" fails
            // isDigitsOnly and goes to onReadJSON instead of onFinish.
            if (uri.getEncodedQuery() != null && !TextUtils.isEmpty(uri.getQueryParameter("TxnStatus"))
                    && TextUtils.isDigitsOnly(uri.getQueryParameter("TxnStatus"))) {
                try {
                    ELogger.d(TAG, "beforePageStarted: Query params exist");
                    int status = Integer.parseInt(uri.getQueryParameter("TxnStatus"));
                    String message = uri.getQueryParameter("TxnMessage");
                    String rawResponse = Utils.convertQueryToJSON(uri);
                    Intent data = Utils.buildExtra(status, message, rawResponse);
                    l.onFinish(status, data, triggerReturnUrl);
                } catch (NumberFormatException e) {
                    ELogger.e(TAG, "TxnStatus is not numerical ", e);
                    l.onReadJSON(view);
                }
            } else {
                ELogger.d(TAG, "Got return url ");
                // The query has no usable status, so the result is taken from the page's form.
                l.onReadJSON(view);
            }
        }
    }

    /**
     * Parse web page url
     *
     * @param view   WebView
     * @param url    String
     * @param params Bundle for extras
     * @param l      OnPaymentListener - payment event listener
     */
    public void onPageStarted(WebView view, String url, Bundle params, OnPaymentListener l) {
        ELogger.d(TAG, "onPageStarted:" + url);
        // Each URL is checked only when it is set. The checks do not stop at a match, so one URL
        // matching several rules calls onReadJSON once per match.
        if (!TextUtils.isEmpty(params.getString("MerchantApprovalURL"))) {
            if (url.contains(params.getString("MerchantApprovalURL"))) {
                ELogger.d(TAG, "Got approval url ");
                l.onReadJSON(view);
            }
        }
        if (!TextUtils.isEmpty(params.getString("MerchantUnApprovalURL"))) {
            if (url.contains(params.getString("MerchantUnApprovalURL"))) {
                ELogger.d(TAG, "Got unapproval url ");
                l.onReadJSON(view);
            }
        }
        // Runs last, so the return URL is also checked when a page starts loading.
        handleShouldInterceptRequest(view, url, params, l);
    }

    /**
     * Parse web page url and display
     *
     * @param view   WebView
     * @param url    String
     * @param params Bundle for extras
     * @param l      OnPaymentListener - payment event listener
     */
    public void onPageFinished(WebView view, String url, Bundle params, OnPaymentListener l) {
        ELogger.d(TAG, "onPageFinished: " + url);
        l.onDisplayWebView();

        // A missing key reads as 0 and still starts a timer. Only negative values, such as -1,
        // turn the timeout off.
        int timer = params.getInt("PaymentTimeOut");
        if (timer > -1 && !timerHasStart) {
            startPaymentTimer(timer, l);
        }
        // Runs after every finished page, so the cancel link always comes from the latest page.
        l.onReadCancelURL(view);
    }

    /**
     * Handle web page error - handle SSL handshake failure.
     *
     * @param wv     WebView
     * @param err    int
     * @param desc   String
     * @param url    String
     * @param params Bundle for extras
     * @param l      OnPaymentListener - payment event listener
     */
    public void onReceivedError(WebView wv, int err, String desc, String url, Bundle params, OnPaymentListener l) {
        // Only an SSL handshake failure ends the payment here. Every other error code is ignored
        // by this method.
        if (err == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            // handle SSL handshake error
            ELogger.e(TAG, "SSL handshake error");
            // The same code is used as the status in the extras and as the result code. The
            // message has the form "err:desc", e.g. "-11:" followed by the description.
            Intent intent = Utils.buildExtra(-6767, err + ":" + desc, "");
            l.onFinish(-6767, intent, false);
        }
    }

    /**
     * Handle web page SSL error - nothing is done here
     *
     * @param view    WebView
     * @param handler SslErrorHandler - handle SSL
     * @param error ssl error
     * @param params Bundle for extras
     * @param l      OnPaymentListener - payment event listener
     */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error, Bundle params, OnPaymentListener l) {

    }

    /**
     * Load the payment page once the webview is ready, or report missing network
     *
     * @param l OnPaymentListener - payment event listener
     */
    public void onWebViewReady(OnPaymentListener l) {
        if (!Utils.isNetworkAvailable(context)) {
            l.onNoNetwork();
            return;
        }
        l.loadPage(Utils.buildPaymentURL(context, params, paymentGateway));
    }

    /**
     * Start payment timer
     *
     * @param seconds int
     * @param listener OnPaymentListener - payment event listener
     */
    public void startPaymentTimer(int seconds, final OnPaymentListener listener) {
        // The seconds are multiplied as int, so values above 2147483 overflow. For example, 120
        // gives 120000 ms, with ticks every 1000 ms that only log.
        paymentTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                ELogger.d(TAG, "onTick():: payment timer");
            }

            @Override
            public void onFinish() {
                ELogger.d(TAG, "goFinish():: payment timer");
                listener.onPaymentExpired();
                // Clearing the flag lets a later onPageFinished start a fresh timer after expiry.
                timerHasStart = false;
            }
        };
        // The listener is told before the countdown begins.
        listener.onPaymentTimeoutStarted();
        ELogger.d(TAG, "payment time-out started");
        paymentTimer.start();
        timerHasStart = true;
    }

    /**
     * Stop payment timer
     */
    public void stopPaymentTimer() {
        // Does nothing when no timer has been created yet.
        if (paymentTimer != null) {
            paymentTimer.cancel();
            timerHasStart = false;
        }
    }

    /**
     * Clean up before it exit
     */
    public void cleanUp() {
        stopPaymentTimer();
    }
}

/*
 * Callbacks through which PaymentInteractor reports how a payment ends or why exit waits; to open
 * a cancel URL it calls loadPage, inherited from BaseCallbackContract.
 */
package com.obsaria.sdk.payment;

import android.content.Intent;
import android.webkit.WebView;

import com.obsaria.sdk.interfaces.BaseCallbackContract;

/**
 * What the payment interactors report back to PaymentPresentor.
 */
public interface OnPaymentListener extends BaseCallbackContract {

    void onFinish(int resultCode, Intent data, boolean clearPage);

    void onDisallowExit();

    void onWillVerify();

    void onReadJSON(WebView webView);

    void onReadCancelURL(WebView webView);

    void onPaymentExpired();

    void onPaymentTimeoutStarted();

    void onWaitForGateway();
}

package com.obsaria.sdk.payment;

import android.os.Bundle;

/**
 * Exit, result and verification rules of a payment, apart from the WebView events.
 */
public interface PaymentInteractorContract {

    void gatewayLoaded(OnPaymentListener listener);

    /**
     * After this call every exit request is refused, and no call on this contract allows it again.
     */
    void preventBack();

    void onExit(OnPaymentListener listener, String currentURL, String cancelURL);

    /**
     * json is the frmProcessPayment form as JSON, html its inner HTML.
     */
    void onHasResult(String json, String html, OnPaymentListener listener);

    void onVerify(Bundle params, OnPaymentListener listener);

    void cleanUp();
}

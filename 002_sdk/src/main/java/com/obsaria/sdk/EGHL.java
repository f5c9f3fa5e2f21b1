package com.obsaria.sdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.obsaria.sdk.params.Params;

/**
 * The SDK's entry point for work outside the payment screens.
 */
public class EGHL {

    /**
     * Used when the request names no PaymentGateway; CardEntryActivity compares against it to
     * tell production from test.
     */
    static final String PRODUCTION_GATEWAY = "https://securepay.gateway.example/ipg/payment.aspx";

    private static final EGHL INSTANCE = new EGHL();

    private EGHL() {
    }

    public static EGHL getInstance() {
        return INSTANCE;
    }

    public String readPaymentGateway(Context context, Bundle params) {
        String gateway = params.getString(Params.PAYMENT_GATEWAY);
        return TextUtils.isEmpty(gateway) ? PRODUCTION_GATEWAY : gateway;
    }
}

package com.obsaria.sdk.payment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obsaria.sdk.ELogger;
import com.obsaria.sdk.Utils;
import com.obsaria.sdk.params.Params;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides how a payment ends: from the page's form, from the exit dialog, or from verification.
 */
public class PaymentInteractor implements PaymentInteractorContract {

    private static final String TAG = "PaymentInteractor";

    private final Context context;
    private final boolean triggerReturnUrl;
    /**
     * The form result arrives on the JavaScript bridge's thread; the listener is called on the
     * main thread, and cleanUp drops what is still pending.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean gatewayLoaded = false;
    private boolean backPrevented = false;

    public PaymentInteractor(Context context, Bundle params) {
        this.context = context;
        this.triggerReturnUrl = params.getBoolean(Params.TRIGGER_RETURN_URL);
    }

    @Override
    public void gatewayLoaded(OnPaymentListener listener) {
        gatewayLoaded = true;
    }

    @Override
    public void preventBack() {
        backPrevented = true;
    }

    @Override
    public void onExit(OnPaymentListener listener, String currentURL, String cancelURL) {
        if (backPrevented) {
            listener.onDisAllowExit();
        } else if (!gatewayLoaded) {
            listener.onWaitForGateway();
        } else if (!TextUtils.isEmpty(cancelURL)) {
            // The gateway cancels the payment and comes back through the return URL.
            listener.loadPage(cancelURL);
        } else {
            listener.onFinish(-999, Utils.buildExtra(-999, "Buyer cancelled", ""), false);
        }
    }

    @Override
    public void onHasResult(final String json, String html, final OnPaymentListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject form = new JSONObject(json);
                    int status = Integer.parseInt(form.optString("TxnStatus"));
                    listener.onFinish(status, Utils.buildExtra(status, form.optString("TxnMessage"), json), triggerReturnUrl);
                } catch (JSONException | NumberFormatException e) {
                    ELogger.d(TAG, "onHasResult: no status in the form, verifying");
                    listener.onWillVerify();
                }
            }
        });
    }

    @Override
    public void onVerify(Bundle params, OnPaymentListener listener) {
        ELogger.d(TAG, "onVerify");
    }

    @Override
    public void cleanUp() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}

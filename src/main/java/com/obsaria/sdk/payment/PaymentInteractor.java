/*
 * Decides how a payment screen finishes. Two flags, set through gatewayLoaded and preventBack,
 * choose what onExit does. onHasResult reads the status from the page's form on the main thread,
 * or asks for verification when the form carries none. onVerify asks the gateway through
 * EGHL.executeQuery. After cleanUp, answers that are still pending are dropped, so a screen that
 * has already closed is never finished twice.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obsaria.sdk.EGHL;
import com.obsaria.sdk.ELogger;
import com.obsaria.sdk.Utils;
import com.obsaria.sdk.interfaces.QueryCallback;
import com.obsaria.sdk.params.Params;
import com.obsaria.sdk.response.QueryResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides how a payment ends: from the page's form, from the exit dialog, or from verification.
 */
public class PaymentInteractor implements PaymentInteractorContract {

    private static final String TAG = "PaymentInteractor";

    private final Context context;
    /**
     * Read once from the request and passed as clearPage on every finish that comes from the form
     * or from verification; a buyer cancel always passes false.
     */
    private final boolean triggerReturnUrl;
    /**
     * The form result arrives on the JavaScript bridge's thread; the listener is called on the
     * main thread, and cleanUp drops what is still pending.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean gatewayLoaded = false;
    private boolean backPrevented = false;
    /**
     * Checked by both query callbacks, because EGHL posts them on its own Handler, which
     * removeCallbacksAndMessages here does not reach.
     */
    private boolean cleanedUp = false;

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
        // The checks run in order, so preventBack wins even after the gateway has loaded; until
        // the gateway page has loaded the buyer is asked to wait, and only after that does a
        // cancel URL or a direct cancel apply.
        if (backPrevented) {
            listener.onDisallowExit();
        } else if (!gatewayLoaded) {
            listener.onWaitForGateway();
        } else if (!TextUtils.isEmpty(cancelURL)) {
            // The gateway cancels the payment and comes back through the return URL.
            listener.loadPage(cancelURL);
        } else {
            // The same -999 is both the result code and the TxnStatus extra; RawResponse is empty
            // because no gateway answer exists.
            listener.onFinish(-999, Utils.buildExtra(-999, "Buyer cancelled", ""), false);
        }
    }

    @Override
    public void onHasResult(final String json, String html, final OnPaymentListener listener) {
        // The bridge calls this off the main thread, so the work is posted to the main looper, and
        // cleanUp can remove it if it has not run yet.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject form = new JSONObject(json);
                    // optString gives "" for a missing field and parseInt("") throws, so a form
                    // without TxnStatus goes to verification; {"TxnStatus":"0","TxnMessage":"ok"}
                    // finishes with 0, "ok", and the whole form JSON as RawResponse.
                    int status = Integer.parseInt(form.optString("TxnStatus"));
                    listener.onFinish(status, Utils.buildExtra(status, form.optString("TxnMessage"), json), triggerReturnUrl);
                } catch (JSONException | NumberFormatException e) {
                    ELogger.d(TAG, "onHasResult: no status in the form, verifying");
                    listener.onWillVerify();
                }
            }
        });
    }

    /**
     * Asks the gateway for the payment's status; an answer that names no existing transaction with
     * a numeric status, or no answer, finishes with -888.
     */
    @Override
    public void onVerify(Bundle params, final OnPaymentListener listener) {
        EGHL.getInstance().executeQuery(context, params, new QueryCallback() {
            @Override
            public void onResponse(QueryResponse response) {
                if (cleanedUp) {
                    return;
                }
                Integer status = null;
                // A status is accepted only when TxnExists is exactly "0"; any other or missing
                // value, or a TxnStatus such as "abc", finishes with -888 and the QueryDesc as its
                // message.
                if ("0".equals(response.getTxnExist())) {
                    try {
                        status = Integer.valueOf(response.getTxnStatus());
                    } catch (NumberFormatException e) {
                        ELogger.e(TAG, "onVerify: TxnStatus is not numerical", e);
                    }
                }
                if (status != null) {
                    listener.onFinish(status, Utils.buildExtra(status, response.getTxnMessage(), response.getRawResponse()), triggerReturnUrl);
                } else {
                    listener.onFinish(-888, Utils.buildExtra(-888, response.getQueryDesc(), response.getRawResponse()), triggerReturnUrl);
                }
            }

            @Override
            public void onError(Exception e) {
                if (!cleanedUp) {
                    // A failed query also finishes with -888, using the exception's message and an
                    // empty RawResponse.
                    listener.onFinish(-888, Utils.buildExtra(-888, e.getMessage(), ""), triggerReturnUrl);
                }
            }
        });
    }

    @Override
    public void cleanUp() {
        cleanedUp = true;
        // A null token removes every pending post on this Handler, which covers form results that
        // have not been delivered yet.
        mainHandler.removeCallbacksAndMessages(null);
    }
}

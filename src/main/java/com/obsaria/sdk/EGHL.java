/*
 * Builds a status query for one payment from the request Bundle, sends it to the gateway on a new
 * thread, and hands the parsed answer or the IOException to a QueryCallback on the main thread.
 * executeQuery puts together a GET URL from the gateway, the PaymentMethod, the QUERY_KEYS values
 * and a HashValue that Utils.hashValue signs over those same keys. request reads the first line of
 * the reply, and readAnswer turns that line into a QueryResponse. The class holds no mutable
 * state, and its single instance is reached through getInstance.
 */
package com.obsaria.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obsaria.sdk.interfaces.QueryCallback;
import com.obsaria.sdk.params.Params;
import com.obsaria.sdk.response.QueryResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's entry point for work outside the payment screens.
 */
public class EGHL {

    /**
     * Used when the request names no PaymentGateway; CardEntryActivity compares against it to
     * tell production from test.
     */
    static final String PRODUCTION_GATEWAY = "https://securepay.gateway.example/ipg/payment.aspx";

    private static final String TAG = "EGHL";

    /**
     * The request values a query sends, in the order its HashValue signs them.
     */
    private static final String[] QUERY_KEYS = new String[]{
            Params.SERVICE_ID, Params.PAYMENT_ID, Params.AMOUNT, Params.CURRENCY_CODE};

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static final EGHL INSTANCE = new EGHL();

    private EGHL() {
    }

    public static EGHL getInstance() {
        return INSTANCE;
    }

    public String readPaymentGateway(Context context, Bundle params) {
        String gateway = params.getString(Params.PAYMENT_GATEWAY);
        // TextUtils.isEmpty is true for both null and "", so a missing or blank PaymentGateway
        // selects PRODUCTION_GATEWAY.
        return TextUtils.isEmpty(gateway) ? PRODUCTION_GATEWAY : gateway;
    }

    /**
     * Asks the gateway for the status of the payment in params. The answer, or the error, is
     * delivered on the main thread.
     */
    public void executeQuery(Context context, Bundle params, final QueryCallback callback) {
        // The transaction type is fixed to QUERY, and the PaymentMethod is sent but is not part of
        // QUERY_KEYS, so it is not covered by the hash; a missing value goes out as an empty
        // string through value().
        StringBuilder query = new StringBuilder(readPaymentGateway(context, params))
                .append("?").append(Params.TRANSACTION_TYPE).append("=QUERY")
                .append('&').append(Params.PAYMENT_METHOD).append('=').append(Utils.encode(value(params, Params.PAYMENT_METHOD)));
        for (String key : QUERY_KEYS) {
            query.append('&').append(key).append('=').append(Utils.encode(value(params, key)));
        }
        // HashValue is appended last and signs the same QUERY_KEYS in the same order they were
        // appended, so the gateway can rebuild the signed string from the parameters it received.
        query.append('&').append(Params.HASH_VALUE).append('=').append(Utils.encode(Utils.hashValue(params, QUERY_KEYS)));
        final String url = query.toString();
        // The Handler is bound to the main looper before the thread starts, so both callbacks run
        // on the main thread whichever thread called executeQuery.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // Each call starts its own thread, and nothing here cancels it; a caller that is gone by
        // the time the answer arrives must ignore it itself, as PaymentInteractor does with its
        // cleanedUp flag.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final QueryResponse response = readAnswer(request(url));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                } catch (final IOException e) {
                    // The failure is logged here and then posted, so the callback's onError
                    // receives the same IOException instance.
                    ELogger.e(TAG, "executeQuery failed", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static String value(Bundle params, String key) {
        String value = params.getString(key);
        return value == null ? "" : value;
    }

    /**
     * The gateway's one-line answer to a GET of url.
     */
    private static String request(String url) throws IOException {
        // A status other than 200 is raised as an IOException, which executeQuery reports through
        // onError; an empty body gives "" rather than null, and disconnect runs in the finally
        // block even when reading fails.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Gateway answered HTTP " + code);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line = reader.readLine();
                return line == null ? "" : line.trim();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads an answer of the form key=value&amp;key=value, its values URL-encoded.
     */
    private static QueryResponse readAnswer(String answer) {
        // Prefixing "?" makes Uri.parse treat the whole answer as a query string, so
        // getQueryParameter decodes each value; for example "TxnExists=0&TxnStatus=1" gives
        // TxnExist "0", TxnStatus "1" and "" for the absent TxnMessage and QueryDesc.
        Uri fields = Uri.parse("?" + answer);
        QueryResponse response = new QueryResponse();
        response.setTxnStatus(value(fields, "TxnStatus"));
        response.setTxnMessage(value(fields, "TxnMessage"));
        response.setTxnExist(value(fields, QueryResponse.TXN_EXISTS));
        response.setQueryDesc(value(fields, QueryResponse.QUERY_DESC));
        // RawResponse keeps every field of the answer as JSON, including fields that QueryResponse
        // has no setter for.
        response.setRawResponse(Utils.convertQueryToJSON(fields));
        return response;
    }

    private static String value(Uri fields, String key) {
        String value = fields.getQueryParameter(key);
        return value == null ? "" : value;
    }
}

/*
 * Shared helpers for the payment and lightbox flows. buildPaymentURL writes every non-empty String
 * request value onto the gateway URL, then appends a HashValue from hashValue, and encode escapes
 * each name and value. hashValue signs the Password followed by a fixed list of values, or else
 * passes on a HashValue the caller supplied. The remaining helpers check network state, build
 * result Intents, read assets, tidy URLs and turn query parameters into JSON.
 */
package com.obsaria.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obsaria.sdk.params.Params;
import com.obsaria.sdk.params.PaymentParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers shared by the payment and lightbox flows: network state, result extras, assets and the
 * gateway URL with its hash.
 */
public final class Utils {

    private static final String TAG = "Utils";

    private Utils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager and a null active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The result extras every flow finishes with; the status is carried as a String.
     */
    public static Intent buildExtra(int status, String message, String raw) {
        Intent data = new Intent();
        // The status is stored as a String, so -999 becomes the extra "-999" and a reader must
        // call getStringExtra, not getIntExtra.
        data.putExtra("TxnStatus", String.valueOf(status));
        data.putExtra("TxnMessage", message);
        data.putExtra("RawResponse", raw);
        return data;
    }

    public static String readFromAssets(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
            // character split across two 4 KB reads still decodes correctly; the stream is closed
            // even if reading fails.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static String validateMerchantReturnURL(String url) {
        return url == null ? "" : url.trim();
    }

    public static String getURLWithoutParameters(String url) {
        if (url == null) {
            return "";
        }
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    /**
     * Every query parameter of the URI as one JSON object; a repeated name keeps its first value.
     */
    public static String convertQueryToJSON(Uri uri) {
        JSONObject json = new JSONObject();
        for (String name : uri.getQueryParameterNames()) {
            try {
                // getQueryParameter returns the first occurrence of a name, which is why a
                // repeated name keeps its first value; a failed put is logged, and that name is
                // left out rather than aborting the whole object.
                json.put(name, uri.getQueryParameter(name));
            } catch (JSONException e) {
                ELogger.e(TAG, "convertQueryToJSON: " + name, e);
            }
        }
        return json.toString();
    }

    /**
     * The gateway URL with every non-empty String entry of the request, less the client-only keys,
     * and the HashValue last.
     */
    public static String buildPaymentURL(Context context, Bundle params, String gateway) {
        List<String> clientOnly = Arrays.asList(PaymentParams.CLIENT_EXCLUSIVE_KEYS);
        StringBuilder url = new StringBuilder(gateway).append('?');
        for (String key : params.keySet()) {
            // Only String entries can pass this check, so int and boolean entries such as
            // PaymentTimeOut never reach the URL, and an empty string is skipped too.
            Object value = params.get(key);
            if (value instanceof String && !TextUtils.isEmpty((String) value)
                    && !clientOnly.contains(key) && !Params.HASH_VALUE.equals(key)) {
                // Every pair ends with '&', so the HashValue appended next always follows a
                // separator; pairs follow the Bundle's key order, which the hash does not depend
                // on.
                url.append(encode(key)).append('=').append(encode((String) value)).append('&');
            }
        }
        // The hash covers PaymentParams.HASH_KEYS whether or not those values were written to the
        // URL, and a caller's own HashValue entry was skipped above so that the name is not sent
        // twice.
        url.append(Params.HASH_VALUE).append('=').append(encode(hashValue(params, PaymentParams.HASH_KEYS)));
        return url.toString();
    }

    /**
     * Lowercase hex SHA-256 of the Password followed by the values of the given keys, in order;
     * without a Password, the HashValue the caller gave.
     */
    static String hashValue(Bundle params, String... keys) {
        String password = params.getString(Params.PASSWORD);
        // With no Password nothing can be signed, so the caller's HashValue is passed on as given,
        // or "" if there is none.
        if (TextUtils.isEmpty(password)) {
            String given = params.getString(Params.HASH_VALUE);
            return given == null ? "" : given;
        }
        StringBuilder source = new StringBuilder(password);
        for (String key : keys) {
            String value = params.getString(key);
            // Values are concatenated with no separator, and a missing one adds nothing: Password
            // "secret" with values "SID" and "ORDER-1" digests "secretSIDORDER-1".
            source.append(value == null ? "" : value);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, which prints as
                // "ff"; two digits per byte make 64 characters in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform must provide SHA-256 and UTF-8, so this branch only satisfies
            // the checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    static String encode(String value) {
        try {
            // URLEncoder turns a space into '+' and '&' into %26, so "Two books & a pen" becomes
            // "Two+books+%26+a+pen"; callers pass non-null values.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Robolectric tests of the request Bundle built by PaymentParams.Builder and of
 * Utils.buildPaymentURL. They check the default entries, that client-only, non-String and empty
 * values stay off the URL, and that the HashValue matches a SHA-256 computed independently in the
 * test. They also check that a caller's hash is sent when there is no Password.
 */
package com.obsaria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Bundle;

import com.obsaria.sdk.params.PaymentParams;
import com.obsaria.sdk.payment.PaymentActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class PaymentRequestTest {

    private static PaymentParams.Builder request() {
        // The description contains a space and '&', so the URL test also checks that encoding
        // survives a round trip through Uri.
        return PaymentActivityTest.request().setPaymentDesc("Two books & a pen").setPaymentTimeout(30);
    }

    @Test
    public void bundleHoldsEveryKeyWithDefaults() {
        Bundle bundle = new PaymentParams.Builder().setServiceId("SID").build();
        assertEquals("SID", bundle.getString("ServiceID"));
        assertEquals("", bundle.getString("CustEmail"));
        assertEquals(-1, bundle.getInt("PaymentTimeOut"));
        assertFalse(bundle.getBoolean("TriggerReturnURL"));
        // The builder writes every key, even when only ServiceID is set: strings default to "",
        // PaymentTimeOut to -1 and TriggerReturnURL to false, 61 entries in all.
        assertEquals(61, bundle.size());
    }

    @Test
    public void paymentUrlSendsNoClientKeyAndHashesInKeyOrder() throws Exception {
        // A HashValue is set so the test can show that, with a Password present, the computed hash
        // replaces it.
        Bundle bundle = request().setHashValue("ignored").build();
        Uri url = Uri.parse(Utils.buildPaymentURL(RuntimeEnvironment.getApplication(), bundle, "https://gateway.test/pay"));

        assertEquals("gateway.test", url.getHost());
        assertEquals("Two books & a pen", url.getQueryParameter("PaymentDesc"));
        assertNull(url.getQueryParameter("Password"));
        assertNull(url.getQueryParameter("PaymentGateway"));
        assertNull(url.getQueryParameter("PaymentTimeOut"));
        assertNull("empty values are left out", url.getQueryParameter("CustEmail"));

        // The expected hash assumes request() carries Password "secret"; it appends each value
        // directly, so it relies on the builder defaulting every HASH_KEYS value to "" rather than
        // null.
        StringBuilder source = new StringBuilder("secret");
        for (String key : PaymentParams.HASH_KEYS) {
            source.append(bundle.getString(key));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        assertEquals(hex.toString(), url.getQueryParameter("HashValue"));
    }

    @Test
    public void paymentUrlWithoutPasswordSendsTheGivenHash() {
        // An empty Password makes hashValue fall back to the given HashValue, which is then sent
        // unchanged.
        Bundle bundle = request().setPassword("").setHashValue("abc123").build();
        Uri url = Uri.parse(Utils.buildPaymentURL(RuntimeEnvironment.getApplication(), bundle, "https://gateway.test/pay"));
        assertEquals("abc123", url.getQueryParameter("HashValue"));
    }
}

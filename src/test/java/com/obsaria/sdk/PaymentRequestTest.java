package com.obsaria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Bundle;

import com.obsaria.sdk.params.PaymentParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class PaymentRequestTest {

    private PaymentParams.Builder request() {
        return new PaymentParams.Builder()
                .setServiceId("SID").setPaymentId("P-1").setAmount("1.00").setCurrencyCode("MYR")
                .setMerchantReturnUrl("https://merchant.test/return").setPaymentDesc("Two books & a pen")
                .setPaymentGateway("https://gateway.test/pay").setPaymentTimeout(30);
    }

    @Test
    public void bundleHoldsEveryKeyWithDefaults() {
        Bundle bundle = new PaymentParams.Builder().setServiceId("SID").build();
        assertEquals("SID", bundle.getString("ServiceID"));
        assertEquals("", bundle.getString("CustEmail"));
        assertEquals(-1, bundle.getInt("PaymentTimeOut"));
        assertFalse(bundle.getBoolean("TriggerReturnURL"));
        assertEquals(61, bundle.size());
    }

    @Test
    public void paymentUrlSendsNoClientKeyAndHashesInKeyOrder() throws Exception {
        Bundle bundle = request().setPassword("secret").setHashValue("ignored").build();
        Uri url = Uri.parse(Utils.buildPaymentURL(RuntimeEnvironment.getApplication(), bundle, "https://gateway.test/pay"));

        assertEquals("gateway.test", url.getHost());
        assertEquals("Two books & a pen", url.getQueryParameter("PaymentDesc"));
        assertNull(url.getQueryParameter("Password"));
        assertNull(url.getQueryParameter("PaymentGateway"));
        assertNull(url.getQueryParameter("PaymentTimeOut"));
        assertNull("empty values are left out", url.getQueryParameter("CustEmail"));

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
        Bundle bundle = request().setHashValue("abc123").build();
        Uri url = Uri.parse(Utils.buildPaymentURL(RuntimeEnvironment.getApplication(), bundle, "https://gateway.test/pay"));
        assertEquals("abc123", url.getQueryParameter("HashValue"));
    }
}

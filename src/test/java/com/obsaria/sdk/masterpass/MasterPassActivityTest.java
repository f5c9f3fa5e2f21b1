/*
 * Robolectric tests of the lightbox screen. Each test starts MasterPassActivity with tokens, a
 * checkout id, a callback URL and a script URL, then calls its WebViewClient directly to play page
 * events. They check that the HTML template is filled in and that the callback URL finishes with
 * 555 and the callback's parameters. They also check that exit, a failed SSL handshake and a
 * missing network finish with -999, -6767 and -5454, and that an SSL error offers only cancel.
 */
package com.obsaria.sdk.masterpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.sdk.params.PaymentParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MasterPassActivityTest {

    private static final String CALLBACK = "https://merchant.test/lightbox-done";

    private static MasterPassActivity start() {
        Bundle params = new PaymentParams.Builder().setReqToken("req-1").setPairingToken("pair-1").build();
        // The lightbox values are put on the Bundle directly by their string names, next to the
        // builder's token entries.
        params.putString("MasterPassCheckoutId", "checkout-1");
        params.putString("MasterPassLightBoxCallBackURL", CALLBACK);
        params.putString("MasterPassLightBoxJSURL", "https://wallet.test/lightbox.js");
        params.putBoolean("MasterPassLightBoxRequestBasic", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MasterPassActivity.class).putExtras(params);
        return Robolectric.buildActivity(MasterPassActivity.class, intent).setup().get();
    }

    private static WebViewClient client(MasterPassActivity activity) {
        // The shadow exposes the client the activity set on its WebView, so tests can call page
        // events without loading anything.
        return shadowOf(activity.getWebView()).getWebViewClient();
    }

    /**
     * Checks both that the activity is finishing and which result code it set.
     */
    private static void assertFinished(MasterPassActivity activity, int code) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
    }

    @Test
    public void fillsTheLightboxPageAndFinishesWith555AndTheCallbackParameters() {
        MasterPassActivity activity = start();
        WebView web = activity.getWebView();
        String html = shadowOf(web).getLastLoadData().data;
        assertTrue(html.contains("src=\"https://wallet.test/lightbox.js\""));
        assertTrue(html.contains("\"requestToken\": \"req-1\""));
        assertTrue(html.contains("\"pairingRequestToken\": \"pair-1\""));
        assertTrue(html.contains("\"merchantCheckoutId\": \"checkout-1\""));
        assertTrue(html.contains("\"requestBasicCheckout\": true"));
        assertTrue(html.contains("\"callbackUrl\": \"" + CALLBACK + "\""));
        // A leftover "${" would mean a template placeholder was not replaced.
        assertFalse(html.contains("${"));

        // Finishing the first page shows the WebView; starting a page outside the callback URL
        // leaves the activity running.
        client(activity).onPageFinished(web, "about:blank");
        assertEquals(android.view.View.VISIBLE, web.getVisibility());
        client(activity).onPageStarted(web, "https://wallet.test/checkout", null);
        assertFalse(activity.isFinishing());
        // Only a URL starting at the callback finishes the activity, and each of its query
        // parameters becomes a result extra, such as oauth_token "tok".
        client(activity).onPageStarted(web, CALLBACK + "?oauth_token=tok&mpstatus=success", null);

        assertFinished(activity, 555);
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("tok", data.getStringExtra("oauth_token"));
        assertEquals("success", data.getStringExtra("mpstatus"));
    }

    @Test
    public void exitNoNetworkAndLoadErrorsEndTheLightbox() {
        MasterPassActivity exited = start();
        // Back opens a confirmation dialog; idle runs the posted click handling before the result
        // is checked.
        exited.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFinished(exited, -999);

        MasterPassActivity failed = start();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP and does not end the lightbox; -11,
        // ERROR_FAILED_SSL_HANDSHAKE, does.
        client(failed).onReceivedError(failed.getWebView(), -2, "host lookup", CALLBACK);
        assertFalse(failed.isFinishing());
        client(failed).onReceivedError(failed.getWebView(), -11, "handshake failed", CALLBACK);
        assertFinished(failed, -6767);

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity finishes with -5454 during setup, before any page
        // event.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFinished(start(), -5454);
    }

    @Test
    public void sslErrorDialogOnlyCancels() {
        MasterPassActivity activity = start();
        final boolean[] cancelled = {false};
        // The handler subclass only records cancel, so the test can show that the negative button
        // reaches it.
        client(activity).onReceivedSslError(activity.getWebView(), new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, CALLBACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The proceed button is not shown, leaving cancel as the only choice.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }
}

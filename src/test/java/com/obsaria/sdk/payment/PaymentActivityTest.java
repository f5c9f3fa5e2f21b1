/*
 * Robolectric tests that drive PaymentActivity without loading real pages: they call the WebView's
 * client callbacks and the "HtmlViewer" JavaScript bridge directly, then check how the activity
 * finishes. The shared helpers are reused by the other payment tests. request() builds a baseline
 * payment, start() launches it through the full lifecycle, client() fetches the installed
 * WebViewClient, and idle() drains posted main-looper work. assertResult reads the result code and
 * the TxnStatus and TxnMessage extras. Several checks read only the latest toast or dialog, so
 * they depend on the call just before them having produced it.
 */
package com.obsaria.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.params.PaymentParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    /**
     * The builder is returned unbuilt so callers can override single fields, such as the gateway
     * URL or password, before build(). The password "secret" matches the one VerificationTest
     * gives its local gateway, so hashes signed from these values are accepted there.
     */
    public static PaymentParams.Builder request() {
        return new PaymentParams.Builder()
                .setServiceId("SID").setPaymentId("P-1").setAmount("1.00").setCurrencyCode("MYR")
                .setPaymentMethod("ANY").setMerchantReturnUrl("https://merchant.test/return")
                .setPassword("secret").setPaymentGateway("https://gateway.test/pay");
    }

    /**
     * setup() runs create, start and resume before returning, so onCreate work such as the first
     * gateway load and the network check has already happened when a test gets the activity.
     */
    static PaymentActivity start(Bundle params) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtras(params);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    /**
     * Tests call this after bridge calls and dialog clicks and before asserting, so that any work
     * those actions post to the main looper has run.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the client the activity installed on its WebView, so tests can fire page events by
     * hand.
     */
    private static WebViewClient client(PaymentActivity activity) {
        return shadowOf(activity.getWebView()).getWebViewClient();
    }

    /**
     * TxnStatus must be the code as text, so code -999 expects "-999". A null result intent fails
     * the test with a NullPointerException rather than an assertion message.
     */
    static void assertResult(PaymentActivity activity, int code, String message) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(String.valueOf(code), data.getStringExtra("TxnStatus"));
        assertEquals(message, data.getStringExtra("TxnMessage"));
    }

    /**
     * Back is expected to open a confirmation dialog. getLatestDialog picks it up only because the
     * back press has just shown it, and idle() then runs whatever the positive button posted.
     */
    private static void exitThroughDialog(PaymentActivity activity) {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void loadsTheGatewayAndFinishesWithTheReturnUrlStatus() throws Exception {
        PaymentActivity activity = start(request().build());
        WebView web = activity.getWebView();
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Rebuilding scheme, host and path drops the query string, so only the base gateway URL is
        // compared while the payment fields travel as parameters.
        assertEquals("https://gateway.test/pay", loaded.getScheme() + "://" + loaded.getHost() + loaded.getPath());
        // 64 characters is the length of the lowercase hex SHA-256 that GatewayStandIn.sign
        // compares against.
        assertEquals(64, loaded.getQueryParameter("HashValue").length());

        // Reaching the return URL with TxnStatus and TxnMessage in its query is expected to finish
        // the activity at page start, with no page load or bridge call.
        client(activity).onPageStarted(web, "https://merchant.test/return?TxnStatus=0&TxnMessage=Approved", null);

        assertResult(activity, 0, "Approved");
        // RawResponse is expected to be a JSON object holding the same fields that were read from
        // the return URL.
        assertEquals("Approved", new org.json.JSONObject(shadowOf(activity).getResultIntent()
                .getStringExtra("RawResponse")).getString("TxnMessage"));
    }

    @Test
    public void returnUrlWithoutStatusReadsTheFormThroughTheBridge() {
        PaymentActivity activity = start(request().build());
        WebView web = activity.getWebView();
        // With no TxnStatus in the URL, the test expects the activity to inject a script that
        // calls the bridge instead of finishing.
        client(activity).onPageStarted(web, "https://merchant.test/return", null);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("window.HtmlViewer.getResult("));
        assertFalse(activity.isFinishing());

        // The object registered under "HtmlViewer" is cast to the activity's bridge type so the
        // page's callback can be simulated by a direct Java call.
        PaymentActivity.WebViewBodyReader bridge =
                (PaymentActivity.WebViewBodyReader) shadowOf(web).getJavascriptInterface("HtmlViewer");
        // The first argument is the form as JSON and the second is the page HTML; here the status
        // comes from the JSON.
        bridge.getResult("{\"TxnStatus\":\"1\",\"TxnMessage\":\"Declined\"}", "<input name=\"TxnStatus\">");
        idle();

        assertResult(activity, 1, "Declined");

        // A fresh activity with both approval and unapproval URLs checks that reaching the
        // unapproval URL also triggers the form read.
        PaymentActivity declined = start(request().setMerchantApprovalUrl("https://merchant.test/approved")
                .setMerchantUnapprovalUrl("https://merchant.test/declined").build());
        client(declined).onPageStarted(declined.getWebView(), "https://merchant.test/declined?id=P-1", null);
        assertTrue("the unapproval URL is read beside an approval URL",
                shadowOf(declined.getWebView()).getLastLoadedUrl().contains("window.HtmlViewer.getResult("));
    }

    @Test
    public void returnRequestIsAnsweredFromTheSdkPageUnlessTheReturnUrlIsTriggered() throws Exception {
        PaymentActivity activity = start(request().build());
        // The SDK is expected to answer the merchant return request itself, so the merchant's page
        // is never fetched while the result is being read.
        WebResourceResponse response = client(activity).shouldInterceptRequest(activity.getWebView(),
                request("https://merchant.test/return?TxnStatus=0"));
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the response body one byte at a time until read() gives -1 at the end of the
        // stream.
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        assertTrue(out.toString("UTF-8").contains("In progress..."));
        // Null means the WebView fetches the gateway request normally.
        assertNull(client(activity).shouldInterceptRequest(activity.getWebView(), request("https://gateway.test/pay")));

        // With setTriggerReturnURL(true), the return request is expected to pass through to the
        // network as well.
        PaymentActivity triggering = start(request().setTriggerReturnURL(true).build());
        assertNull(client(triggering).shouldInterceptRequest(triggering.getWebView(),
                request("https://merchant.test/return?TxnStatus=0")));
    }

    @Test
    public void exitWaitsForTheGatewayThenUsesTheCancelLinkOrCancels() {
        PaymentActivity activity = start(request().build());
        // Before any gateway page has finished, confirming exit is expected to show the
        // prevent-exit toast and keep the activity open.
        exitThroughDialog(activity);
        assertEquals(activity.getString(R.string.eghl_masterpass_prevent_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        WebView web = activity.getWebView();
        // A finished gateway page is expected to trigger a script that asks the page for its
        // cancel link.
        client(activity).onPageFinished(web, "https://gateway.test/pay");
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("getCancelURL"));
        ((PaymentActivity.WebViewBodyReader) shadowOf(web).getJavascriptInterface("HtmlViewer"))
                .getCancelURL("https://gateway.test/cancel?id=P-1");
        // Once the bridge has supplied a cancel link, confirming exit loads that link instead of
        // finishing.
        exitThroughDialog(activity);
        assertEquals("https://gateway.test/cancel?id=P-1", shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // A page that finished but never supplied a link makes exit finish with -999 "Buyer
        // cancelled".
        PaymentActivity noLink = start(request().build());
        client(noLink).onPageFinished(noLink.getWebView(), "https://gateway.test/pay");
        exitThroughDialog(noLink);
        assertResult(noLink, -999, "Buyer cancelled");
    }

    @Test
    public void noNetworkFinishesWithMinus5454() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network before start() lets the check inside onCreate see no
        // connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        PaymentActivity activity = start(request().build());
        assertResult(activity, -5454, "No Internet connection");
        assertEquals(activity.getString(R.string.eghl_no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sslHandshakeFailureFinishesWithMinus6767AndCertificateErrorsAreCancelled() {
        PaymentActivity activity = start(request().build());
        WebView web = activity.getWebView();
        // The handler records each answer in call order, so the final string shows both how many
        // answers were given and which ones.
        final StringBuilder answers = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                answers.append("cancel ");
            }

            @Override
            public void proceed() {
                answers.append("proceed ");
            }
        };
        // The first "cancel " is expected to come from the client itself, on receiving the
        // untrusted certificate.
        client(activity).onReceivedSslError(web, handler,
                new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://gateway.test/pay"));
        // The second "cancel " comes from the dialog's positive button, so even Continue does not
        // proceed.
        activity.showSslDialogError(handler);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("the dialog's Continue does not pass a bad certificate", "cancel cancel ", answers.toString());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP and -11 is ERROR_FAILED_SSL_HANDSHAKE. Only the
        // handshake failure is expected to finish, with the message built as "code:description".
        client(activity).onReceivedError(web, -2, "host lookup", "https://gateway.test/pay");
        assertFalse("other load errors leave the page", activity.isFinishing());
        client(activity).onReceivedError(web, -11, "handshake failed", "https://gateway.test/pay");
        assertResult(activity, -6767, "-11:handshake failed");
    }

    /**
     * Overloads request() by its parameter. Only the URL varies; the rest describes a plain
     * main-frame GET with no gesture, no redirect and no headers.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}

/*
 * Tests where PaymentActivity cannot read a result from the page and instead queries the gateway
 * over HTTP. Each test gets a fresh local server from GatewayStandIn that signs with "secret", the
 * password request() uses, and the test records the payments that server knows. The query's answer
 * arrives from another thread, so the tests poll with short sleeps and looper idles rather than a
 * single idle. verifyFromEmptyForm feeds the bridge an empty form, checks that the verification
 * message is shown, and waits for the activity to finish.
 */
package com.obsaria.sdk.payment;

import static com.obsaria.sdk.payment.PaymentActivityTest.assertResult;
import static com.obsaria.sdk.payment.PaymentActivityTest.idle;
import static com.obsaria.sdk.payment.PaymentActivityTest.request;
import static com.obsaria.sdk.payment.PaymentActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.EGHL;
import com.obsaria.sdk.interfaces.QueryCallback;
import com.obsaria.sdk.params.PaymentParams;
import com.obsaria.sdk.response.QueryResponse;
import com.obsaria.stubs.GatewayStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    private GatewayStandIn gateway;

    @Before
    public void startGateway() throws Exception {
        // The password must equal request()'s password; the "wrong" password case depends on that
        // mismatch to produce "Invalid hash".
        gateway = new GatewayStandIn("secret").start();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    private PaymentParams.Builder payment() {
        // Must run after startGateway, because url() reads the address of the running server.
        return request().setPaymentGateway(gateway.url());
    }

    /** The page gives no readable form, so the library asks the gateway. */
    private static PaymentActivity verifyFromEmptyForm(PaymentParams.Builder builder) throws Exception {
        PaymentActivity activity = start(builder.build());
        ((PaymentActivity.WebViewBodyReader) shadowOf(activity.getWebView()).getJavascriptInterface("HtmlViewer"))
                .getResult("", "");
        // Runs the posted handling of the empty result, which is expected to start the gateway
        // query.
        idle();
        // The progress text is checked before the answer arrives, while verification is still
        // running.
        assertEquals(activity.getString(R.string.eghl_verification_message), activity.getProgressText().getText().toString());
        awaitFinish(activity);
        return activity;
    }

    private static void awaitFinish(Activity activity) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about five seconds, and stops early once the
        // activity is finishing. A timeout does not fail here; the caller's assertions do.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void unreadablePageFinishesWithTheGatewaysStatus() throws Exception {
        // Recording before start() means the query finds P-1 with status 0.
        gateway.recordPayment("P-1", 0, "Approved");
        PaymentActivity activity = verifyFromEmptyForm(payment());

        assertResult(activity, 0, "Approved");
        JSONObject raw = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("RawResponse"));
        // In the server's answer, TxnExists "0" means the payment was found, and Amount is echoed
        // back from the query, here "1.00".
        assertEquals("0", raw.getString("TxnExists"));
        assertEquals("1.00", raw.getString("Amount"));
    }

    @Test
    public void unknownPaymentWrongHashAndGatewayDownFinishWithMinus888() throws Exception {
        // With no record, the server answers TxnExists=1, and the test expects -888 with the
        // QueryDesc text as the message.
        assertResult(verifyFromEmptyForm(payment()), -888, "Transaction not found");

        gateway.recordPayment("P-1", 0, "Approved");
        // A wrong password changes the HashValue, so the server's own signature no longer matches
        // it.
        assertResult(verifyFromEmptyForm(payment().setPassword("wrong")), -888, "Invalid hash");

        // Recording P-1 again replaces the earlier entry, and a negative gateway status is
        // expected to be passed through unchanged.
        gateway.recordPayment("P-1", -1, "Reversed");
        assertResult(verifyFromEmptyForm(payment()), -1, "Reversed");

        // With the server stopped, the connection fails, so no gateway text is available and
        // RawResponse is expected to be empty.
        gateway.stop();
        PaymentActivity down = verifyFromEmptyForm(payment());
        assertEquals(-888, shadowOf(down).getResultCode());
        assertEquals("", shadowOf(down).getResultIntent().getStringExtra("RawResponse"));
    }

    @Test
    public void destroyedPaymentGetsNoLateAnswer() throws Exception {
        // The controller is kept so the test can drive pause, stop and destroy itself.
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtras(payment().build())).setup();
        idle();
        ((PaymentActivity.WebViewBodyReader) shadowOf(controller.get().getWebView()).getJavascriptInterface("HtmlViewer"))
                .getResult("", "");
        // only the form's result runs: the query starts, and its answer waits in the queue
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(controller.get().getString(R.string.eghl_verification_message),
                controller.get().getProgressText().getText().toString());
        // Destroying happens while the query's answer is still pending.
        controller.pause().stop().destroy();
        // The sleep gives the query time to come back, and the idle runs whatever it posted; the
        // activity must neither finish nor set a result.
        Thread.sleep(500);
        idle();
        assertFalse(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getResultIntent());
    }

    @Test
    public void gatewayAnswerOtherThan200IsAnError() throws Exception {
        // A one-element array lets the anonymous callback store the error it receives.
        final Exception[] error = {null};
        EGHL.getInstance().executeQuery(RuntimeEnvironment.getApplication(),
                payment().setPaymentGateway(gateway.url().replace("/payment", "/missing")).build(), new QueryCallback() {
                    @Override
                    public void onResponse(QueryResponse response) {
                    }

                    @Override
                    public void onError(Exception e) {
                        error[0] = e;
                    }
                });
        for (int i = 0; i < 500 && error[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The error message is expected to carry the HTTP status code.
        assertEquals("Gateway answered HTTP 404", error[0].getMessage());
    }

    @Test
    public void expiredTimerVerifiesAndRefusesExit() throws Exception {
        gateway.recordPayment("P-1", 2, "Pending");
        // The timeout of 30 is read in seconds by this test, which idles 29 and then 2 seconds
        // around it.
        PaymentActivity activity = start(payment().setPaymentTimeout(30).build());
        // A finished gateway page is expected to start the payment timer.
        shadowOf(activity.getWebView()).getWebViewClient().onPageFinished(activity.getWebView(), gateway.url());
        // idleFor advances the looper clock without real waiting; at 29 seconds the payment has
        // not yet expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(activity.isFinishing());

        // The total of 31 seconds passes the 30-second limit, so the expiry toast appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Payment expired.", ShadowToast.getTextOfLatestToast());
        // After expiry, confirming exit is expected to show the prevent-back toast instead of
        // leaving.
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.eghl_prevent_back_toast_message), ShadowToast.getTextOfLatestToast());

        awaitFinish(activity);
        // The expired payment finishes with the status the server recorded, here 2 "Pending".
        assertResult(activity, 2, "Pending");
        assertTrue(activity.isFinishing());
    }
}

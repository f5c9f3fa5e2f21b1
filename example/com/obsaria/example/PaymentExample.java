/*
 * README example: a merchant app's payment run, with Robolectric as the Android host and the
 * gateway stand-in from stubs/ as the gateway. Run it with: mvn -B -q test -Dtest=PaymentExample
 */
package com.obsaria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.obsaria.sdk.params.PaymentParams;
import com.obsaria.sdk.payment.PaymentActivity;
import com.obsaria.stubs.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric runs the activities on the JVM, so in step 5 the main looper is driven by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    /**
     * Both the request and the simulated redirect in step 4 use this constant, so the two always
     * agree.
     */
    private static final String RETURN_URL = "https://merchant.example/return";

    @Test
    public void run() throws Exception {
        // 1. the gateway: a local stand-in that knows the merchant's password
        GatewayStandIn gateway = new GatewayStandIn("merchant-password").start();
        System.out.println("gateway stand-in: " + gateway.url());
        try {
            // 2. the merchant app builds the request and starts the payment screen
            PaymentActivity first = startPayment(gateway.url(), "ORDER-1001");
            WebView page = first.getWebView();
            // 3. what the payment screen asked its WebView to load
            System.out.println("loaded: " + shadowOf(page).getLastLoadedUrl());

            // 4. the browser's part: the gateway sends the buyer back to the merchant's return URL
            shadowOf(page).getWebViewClient().onPageStarted(page,
                    RETURN_URL + "?PaymentID=ORDER-1001&TxnStatus=0&TxnMessage=Transaction+successful", null);
            printResult("first payment", first);

            // 5. a page that gives no status: the SDK asks the gateway, which has no record of it
            PaymentActivity second = startPayment(gateway.url(), "ORDER-1002");
            ((PaymentActivity.WebViewBodyReader) shadowOf(second.getWebView()).getJavascriptInterface("HtmlViewer"))
                    .getResult("", "");
            // Posted work runs only when the main looper is idled. The loop idles it for at most
            // 500 rounds of 10 ms, about 5 seconds, and stops as soon as the activity finishes.
            for (int i = 0; i < 500 && !second.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            printResult("second payment", second);
        } finally {
            gateway.stop();
        }
    }

    /**
     * The payment id is also used as the order number.
     */
    private static PaymentActivity startPayment(String gatewayUrl, String paymentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class);
        intent.putExtras(new PaymentParams.Builder()
                .setServiceId("SID")
                .setPaymentId(paymentId)
                .setOrderNumber(paymentId)
                .setPaymentDesc("Example order")
                .setAmount("1.00")
                .setCurrencyCode("MYR")
                .setPaymentMethod("ANY")
                .setMerchantReturnUrl(RETURN_URL)
                .setPassword("merchant-password")
                .setPaymentGateway(gatewayUrl)
                .build());
        // setup() takes the activity through create, start and resume before get() hands it back.
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    private static void printResult(String name, Activity activity) {
        // This expects the activity to have set a result. With none, data is null and the reads
        // below throw.
        Intent data = shadowOf(activity).getResultIntent();
        System.out.println(name + ": result code " + shadowOf(activity).getResultCode()
                + ", TxnStatus=" + data.getStringExtra("TxnStatus")
                + ", TxnMessage=" + data.getStringExtra("TxnMessage")
                + ", RawResponse=" + data.getStringExtra("RawResponse"));
    }
}

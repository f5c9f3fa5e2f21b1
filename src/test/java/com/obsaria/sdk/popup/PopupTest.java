/*
 * Tests the window.open path. PaymentActivity's chrome client supplies a new window, and that
 * window's first navigation is expected to start PopupActivity with the URL as an extra instead of
 * loading it. A second window.open is expected to get a fresh window. PopupActivity loads the URL
 * and injects a close script once the page has finished, finishes when it sees eghl:close_pop, and
 * uses back to go back through its history before finishing.
 */
package com.obsaria.sdk.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.params.PaymentParams;
import com.obsaria.sdk.payment.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    @Test
    public void windowOpenOnThePaymentPageOpensAPopupThatClosesItself() {
        // Only the gateway is set; the popup path does not depend on the payment fields.
        Intent payment = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtras(
                new PaymentParams.Builder().setPaymentGateway("https://gateway.test/pay").build());
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, payment).setup().get();
        WebView page = activity.getWebView();

        // what WebView does for window.open: asks the chrome client for a window, then loads the URL in it
        WebView.WebViewTransport transport = page.new WebViewTransport();
        // The message targets the main looper, so the transport's window becomes available only
        // after idle() delivers it.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // A true return means the chrome client accepted the request for a new window.
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, message));
        shadowOf(Looper.getMainLooper()).idle();
        // This is the window the chrome client placed in the transport; its first page start is
        // what launches the popup.
        WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().onPageStarted(window, "https://bank.test/otp", null);

        // The popup is expected to be started from the payment activity with the URL in the "URL"
        // extra.
        Intent popupIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popupIntent.getComponent().getClassName());
        assertEquals("https://bank.test/otp", popupIntent.getStringExtra("URL"));
        // Handling the new window must not replace the client of the payment page itself.
        assertTrue("the page keeps its own client", shadowOf(page).getWebViewClient().getClass().getName()
                .startsWith(PaymentActivity.class.getName()));

        // a second window.open: WebView refuses a window that has navigated already
        shadowOf(window).pushEntryToHistory("https://bank.test/otp");
        WebView.WebViewTransport second = page.new WebViewTransport();
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, second));
        shadowOf(Looper.getMainLooper()).idle();
        // An empty history shows that the second request got a fresh window rather than the window
        // already used.
        assertEquals(0, second.getWebView().copyBackForwardList().getSize());

        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
        WebView popupView = (WebView) popup.findViewById(R.id.popupView);
        // The popup is expected to load its URL extra directly.
        assertEquals("https://bank.test/otp", shadowOf(popupView).getLastLoadedUrl());
        shadowOf(popupView).getWebViewClient().onPageFinished(popupView, "https://bank.test/otp");
        // After a page finishes, the popup injects a script that navigates to eghl:close_pop.
        assertTrue(shadowOf(popupView).getLastLoadedUrl().contains("eghl:close_pop"));

        // Ordinary navigation keeps the popup open; only the close URL finishes it.
        shadowOf(popupView).getWebViewClient().onPageStarted(popupView, "https://bank.test/next", null);
        assertFalse(popup.isFinishing());
        shadowOf(popupView).getWebViewClient().onPageStarted(popupView, "eghl:close_pop", null);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void backInThePopupGoesBackBeforeItFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupActivity.class).putExtra("URL", "https://bank.test/a");
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        WebView popupView = (WebView) popup.findViewById(R.id.popupView);
        // Two history entries give the popup an earlier page to go back to.
        shadowOf(popupView).pushEntryToHistory("https://bank.test/a");
        shadowOf(popupView).pushEntryToHistory("https://bank.test/b");
        // The first back press is expected to call goBack instead of finishing.
        popup.onBackPressed();
        assertFalse(popup.isFinishing());
        assertEquals(1, shadowOf(popupView).getGoBackInvocations());
        // The test expects the second press to finish, once goBack has used the only earlier
        // entry.
        popup.onBackPressed();
        assertTrue(popup.isFinishing());
    }
}

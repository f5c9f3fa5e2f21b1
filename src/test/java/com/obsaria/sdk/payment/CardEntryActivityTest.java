/*
 * Robolectric tests of the card entry screen that a payment opens when the method is CC and the
 * card page is enabled. open starts the payment and takes the card Intent it launched, and fill
 * types the fields and presses Proceed. The tests check the hosted URL built from the card result,
 * the checks that stop Proceed, prefilling of a recurring card with tokenize rules, and that exit
 * cancels the whole payment. The payment screen is kept in a field so that the card screen's
 * result can be handed back to it.
 */
package com.obsaria.sdk.payment;

import static com.obsaria.sdk.payment.PaymentActivityTest.assertResult;
import static com.obsaria.sdk.payment.PaymentActivityTest.idle;
import static com.obsaria.sdk.payment.PaymentActivityTest.request;
import static com.obsaria.sdk.payment.PaymentActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.params.PaymentParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

@RunWith(RobolectricTestRunner.class)
public class CardEntryActivityTest {

    /**
     * Kept between open and the assertions so a test can pass the card result to this payment with
     * receiveResult.
     */
    private PaymentActivity payment;
    private Intent cardIntent;

    private CardEntryActivity open(PaymentParams.Builder builder) {
        payment = start(builder.setPaymentMethod("CC").setCardPageEnabled(true).build());
        // With the card page enabled, the payment starts CardEntryActivity for a result; the
        // assertion confirms which activity that is.
        cardIntent = shadowOf(payment).getNextStartedActivityForResult().intent;
        assertEquals(CardEntryActivity.class.getName(), cardIntent.getComponent().getClassName());
        return Robolectric.buildActivity(CardEntryActivity.class, cardIntent).setup().get();
    }

    /**
     * month and year are spinner positions; from the tests, position 1 of the month spinner is
     * "01" and position 2 of the year spinner is next year.
     */
    private static void fill(CardEntryActivity card, String holder, String number, String cvv, int month, int year) {
        ((EditText) card.findViewById(R.id.cardHolderNameEditText)).setText(holder);
        ((EditText) card.findViewById(R.id.cardNumberEditText)).setText(number);
        ((EditText) card.findViewById(R.id.cardCVVEditText)).setText(cvv);
        ((Spinner) card.findViewById(R.id.monthSpinner)).setSelection(month);
        ((Spinner) card.findViewById(R.id.yearSpinner)).setSelection(year);
        // Runs the main-looper work that the field changes queued, so Proceed sees the final
        // values.
        idle();
        card.findViewById(R.id.proceedButton).performClick();
    }

    private static Calendar cardPageClock() {
        // 28800000 ms is an eight-hour offset; the expected month and year are computed in this
        // zone.
        return new GregorianCalendar(new SimpleTimeZone(28800000, "UTC+8"));
    }

    @Test
    public void proceedOpensTheHostedPageWithTheCardFields() {
        CardEntryActivity card = open(request());
        fill(card, "Ann Lee", "4111111111111111", "123", 1, 2);
        // The number is shown in groups of four with dashes but is sent without them, as the
        // CardNo check below shows.
        assertEquals("4111-1111-1111-1111",
                ((EditText) card.findViewById(R.id.cardNumberEditText)).getText().toString());
        assertTrue(card.isFinishing());

        // receiveResult hands the card screen's result to the payment, which then loads the hosted
        // page with the card fields.
        shadowOf(payment).receiveResult(cardIntent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        Uri loaded = Uri.parse(shadowOf(payment.getWebView()).getLastLoadedUrl());
        assertEquals("4111111111111111", loaded.getQueryParameter("CardNo"));
        assertEquals("Ann Lee", loaded.getQueryParameter("CardHolder"));
        assertEquals("123", loaded.getQueryParameter("CardCVV2"));
        assertEquals((cardPageClock().get(Calendar.YEAR) + 1) + "01", loaded.getQueryParameter("CardExp"));
        assertEquals("ON", loaded.getQueryParameter("CustOCP"));
    }

    @Test
    public void proceedStopsOnMissingFlaggedOrExpiredCards() {
        CardEntryActivity empty = open(request());
        // With every field empty and both spinners at position 0, the holder and CVV fields show
        // errors and the screen stays open.
        fill(empty, "", "", "", 0, 0);
        assertFalse(empty.isFinishing());
        assertNotNull(((EditText) empty.findViewById(R.id.cardHolderNameEditText)).getError());
        assertNotNull(((EditText) empty.findViewById(R.id.cardCVVEditText)).getError());

        CardEntryActivity flagged = open(request());
        // 4111111111111111 passes the Luhn check; raising its last digit by one makes the sum 1
        // mod 10, so the number is refused.
        fill(flagged, "Ann Lee", "4111111111111112", "123", 1, 2);
        assertNotNull(((EditText) flagged.findViewById(R.id.cardNumberEditText)).getError());
        assertFalse("a number failing the Luhn check stops Proceed", flagged.isFinishing());

        CardEntryActivity shortNumber = open(request());
        fill(shortNumber, "Ann Lee", "411111111111", "123", 1, 2);
        assertFalse(shortNumber.isFinishing());

        // a zero-based month is, as a one-based month, last month
        int lastMonth = cardPageClock().get(Calendar.MONTH);
        // In March, MONTH is 2, which selects "02" with this year (year position 1), a month that
        // has already passed; in January it selects position 0, which stops Proceed as well.
        CardEntryActivity expired = open(request());
        fill(expired, "Ann Lee", "4111111111111111", "123", lastMonth, 1);
        assertFalse(expired.isFinishing());
    }

    @Test
    public void recurringCardIsPrefilledAndOptionalCvvAndTokenizeRulesApply() {
        CardEntryActivity card = open(request().setTokenType("OCP").setToken("tok-1").setCardNo("5555444433332222")
                .setCardHolder("Ann Lee").setCardExp("2035" + "07").setCVVOptional(true).setTokenizeRequired(true));
        EditText number = (EditText) card.findViewById(R.id.cardNumberEditText);
        assertEquals("5555-4444-3333-2222", number.getText().toString());
        assertFalse(number.isEnabled());
        assertEquals("07", ((Spinner) card.findViewById(R.id.monthSpinner)).getSelectedItem());

        CheckBox tokenize = (CheckBox) card.findViewById(R.id.checkBox);
        // Tokenizing is required, so unchecking the box disables Proceed, and checking it again
        // enables it.
        tokenize.setChecked(false);
        assertFalse(card.findViewById(R.id.proceedButton).isEnabled());
        tokenize.setChecked(true);
        card.findViewById(R.id.proceedButton).performClick();

        assertTrue(card.isFinishing());
        Intent data = shadowOf(card).getResultIntent();
        // A recurring card returns its Token with an empty CardNo, and an optional CVV is not
        // sent.
        assertEquals("tok-1", data.getStringExtra("Token"));
        assertEquals("", data.getStringExtra("CardNo"));
        assertEquals("no CVV is taken when it is optional", "", data.getStringExtra("CardCVV2"));
    }

    @Test
    public void exitOnTheCardPageCancelsThePayment() {
        CardEntryActivity card = open(request());
        // Confirming exit on the card screen finishes it with -999.
        card.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(-999, shadowOf(card).getResultCode());

        // Given that -999, the payment finishes as "Buyer cancelled" and never loads a gateway
        // URL.
        shadowOf(payment).receiveResult(cardIntent, -999, shadowOf(card).getResultIntent());
        assertResult(payment, -999, "Buyer cancelled");
        assertTrue(payment.isFinishing());
        assertNull(shadowOf(payment.getWebView()).getLastLoadedUrl());
    }
}

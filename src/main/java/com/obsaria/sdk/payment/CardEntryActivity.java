/*
 * Collects card details for a payment, checks them locally, and hands them back to the calling
 * activity. The launch Intent's extras bundle holds the shared state. onCreate reads flags from
 * it, assignData may prefill from it, and the proceed handler writes the entered card data back
 * into it before finishing. CardFormatWatcher reformats the card number into four-digit groups as
 * the user types, updates the Visa/Mastercard logos through cardTypeUpdate, and flags numbers that
 * fail the Luhn check. The proceed handler reads that flag through getError. Expiry validity comes
 * from hasExpired, which compares the spinner choices with a year and month captured once at
 * startup.
 */
package com.obsaria.sdk.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.EGHL;
import com.obsaria.sdk.ELogger;
import com.obsaria.sdk.Luhn;
import com.obsaria.sdk.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class CardEntryActivity extends AppCompatActivity {

    private static final String TAG = "CardEntryActivity";
    private ImageView visaCardView;
    private ImageView masterCardView;
    private EditText cardHolderNameEditText;
    private EditText cardNumberEditText;
    private EditText cardCVVEditText;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private CheckBox checkBox;
    private Button proceedButton;
    /**
     * Filled by initCurrentYear from Calendar, so currentMonth is zero-based (January is 0) while
     * the month spinner shows one-based values.
     */
    private int currentYear;
    private int currentMonth;
    private List<String> monthList;
    private List<String> yearList;
    private Bundle bundle;
    /**
     * Bundle keys written on a valid submit, with the values "ON" and "1".
     */
    public static final String CUST_OCP = "CustOCP";
    public static final String PM_ENTRY = "PMEntry";
    /**
     * True when the bundle carries both a TokenType and a Token, in which case the card number is
     * prefilled, read-only and not validated.
     */
    private boolean isRecurring;
    private boolean isProduction;
    private boolean isCVVOptional;
    private boolean tokenizeRequired;

    /**
     * The calls must run in this order. initCurrentYear comes first because setupYearSpinner,
     * reached from initView, builds its list from currentYear. initListener must follow initView
     * because it attaches to the views that initView looks up. assignData runs after initListener,
     * so its setText passes through CardFormatWatcher.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);

        Intent intent = getIntent();
        bundle = intent.getExtras();
        // getString must return non-null values here, because length() is called on them directly.
        isRecurring = (bundle.getString("TokenType").length() > 0 && bundle.getString("Token").length() > 0);
        tokenizeRequired = bundle.getBoolean("TokenizeRequired");

        EGHL eghl = EGHL.getInstance();
        String paymentGateway = eghl.readPaymentGateway(this, bundle);
        paymentGateway = paymentGateway.toLowerCase();
        // Only an exact match with this one gateway address counts as production; in any other
        // environment, two fixed test numbers skip the Luhn check.
        isProduction = paymentGateway.equalsIgnoreCase("https://securepay.gateway.example/ipg/payment.aspx");

        initCurrentYear();
        initView();
        initListener();

        if (isRecurring)
            assignData();
        isCVVOptional = bundle.getBoolean("CVVOptional");
        if(isCVVOptional){
            cardCVVEditText.setVisibility(View.GONE);
        }
    }

    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Custom title and message come from the bundle; an empty or missing value falls back to the
     * built-in string resources.
     */
    public void showExitDialog() {
        String exitTitle = bundle.getString("ExitTitle");
        String exitMessage = bundle.getString("ExitMessage");

        if (TextUtils.isEmpty(exitTitle)) {
            exitTitle = getResources().getString(R.string.eghl_cancel_dialog_title);
        }
        if (TextUtils.isEmpty(exitMessage)) {
            exitMessage = getResources().getString(R.string.eghl_cancel_dialog_message);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(exitTitle);
        builder.setMessage(exitMessage);
        // Non-cancelable, so only one of the two buttons closes the dialog.
        builder.setCancelable(false);

        builder.setPositiveButton(
                "Exit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Exit returns result code -999 with a "Buyer cancelled" message to the
                        // caller; Cancel only logs and leaves the form as it was.
                        Intent intent = Utils.buildExtra(-999, "Buyer cancelled", "");
                        setResult(-999, intent);
                        finish();
                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ELogger.d(TAG, "onCancel back confirmation : ");
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * TimeZone.getAvailableIDs takes a raw UTC offset in milliseconds; 28800000 is eight hours.
     * The first zone ID with that offset names a fixed-offset SimpleTimeZone, so the date is read
     * at that offset and not in the device zone. If no ID has the offset, the process exits.
     */
    private void initCurrentYear() {
        String[] ids = TimeZone.getAvailableIDs(28800000);
        if (ids.length == 0) {
            System.exit(0);
        }
        SimpleTimeZone timeZone = new SimpleTimeZone(28800000, ids[0]);

        Calendar calendar = new GregorianCalendar(timeZone);
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
    }

    private void initView() {
        visaCardView = (ImageView) findViewById(R.id.visaImageView);
        masterCardView = (ImageView) findViewById(R.id.mastercardImageView);
        // "0" matches no card prefix, so both logos start in their inactive images.
        cardTypeUpdate("0");

        cardHolderNameEditText = (EditText) findViewById(R.id.cardHolderNameEditText);
        cardHolderNameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        cardNumberEditText = (EditText) findViewById(R.id.cardNumberEditText);
        // Sixteen digits plus three hyphens take 19 characters; the filter allows up to 22.
        cardNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
        cardCVVEditText = (EditText) findViewById(R.id.cardCVVEditText);
        cardCVVEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
        setupMonthSpinner();
        yearSpinner = (Spinner) findViewById(R.id.yearSpinner);
        setupYearSpinner();
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        // Starts checked, so with tokenizeRequired the proceed button stays enabled until the user
        // unchecks the box.
        checkBox.setChecked(true);
        proceedButton = (Button) findViewById(R.id.proceedButton);
    }

    /**
     * Prefills the form for a token payment. A non-empty CardNo needs at least 12 characters and
     * is split 4-4-4-rest, so "1234567890123456" becomes "1234-5678-9012-3456". CardExp is read as
     * YYYYMM: year from the first four characters, month from the last two.
     */
    private void assignData(){
        cardHolderNameEditText.setText(bundle.getString("CardHolder"));
        cardHolderNameEditText.setEnabled(false);
        String cardNumber = bundle.getString("CardNo");
        if (cardNumber.length() > 0) {
            cardNumber = String.format("%s-%s-%s-%s",
                    cardNumber.substring(0, 4), cardNumber.substring(4, 8),
                    cardNumber.substring(8, 12), cardNumber.substring(12));
            cardNumberEditText.setText(cardNumber);
            cardTypeUpdate(cardNumber.substring(0, 1));
        }
        cardNumberEditText.setEnabled(false);

        String cardExp = bundle.getString("CardExp");
        if (cardExp.length() == 6) {
            monthSpinner.setSelection(monthList.indexOf(cardExp.substring(4)));
            yearSpinner.setSelection(yearList.indexOf(cardExp.substring(0,4)));
        }

        cardHolderNameEditText.clearFocus();
        cardNumberEditText.clearFocus();
        // Besides being disabled, the prefilled fields lose focus and cannot regain it.
        cardHolderNameEditText.setFocusable(false);
        cardNumberEditText.setFocusable(false);
    }

    private void initListener() {
        cardNumberEditText.addTextChangedListener(new CardFormatWatcher());

        // The year listener below also marks the month spinner's view, since an expired date is
        // always reported on the month.
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (hasExpired()) {
                    TextView textView = (TextView) monthSpinner.getSelectedView();
                    textView.setError("");
                    textView.setTextColor(Color.RED);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (hasExpired()) {
                    TextView textView = (TextView) monthSpinner.getSelectedView();
                    textView.setError("");
                    textView.setTextColor(Color.RED);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(tokenizeRequired)
                    proceedButton.setEnabled(isChecked);
            }
        });

        // Every check runs even after one fails, so all invalid fields are marked at once. A card
        // number passes only at full grouped length (19 characters) and with no error left by the
        // watcher's Luhn check. Position 0 in either spinner is the placeholder and counts as
        // unselected.
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean valid = true;
                String cardHolder = cardHolderNameEditText.getText().toString();
                String cardNumber = cardNumberEditText.getText().toString();
                String cardCVV = cardCVVEditText.getText().toString();

                if (cardHolder.isEmpty()) {
                    cardHolderNameEditText.setError(getResources().getString(R.string.eghl_cardholder_error));
                    valid = false;
                }
                if (!isRecurring && (cardNumberEditText.getError() != null || cardNumber.isEmpty() || cardNumber.length() < 19)) {
                    cardNumberEditText.setError(getResources().getString(R.string.eghl_card_no_error));
                    valid = false;
                }
                if (monthSpinner.getSelectedItemPosition() == 0) {
                    TextView textView = (TextView) monthSpinner.getSelectedView();
                    textView.setError("");
                    textView.setTextColor(Color.RED);
                    valid = false;
                }
                if (yearSpinner.getSelectedItemPosition() == 0) {
                    TextView textView = (TextView) yearSpinner.getSelectedView();
                    textView.setError("");
                    textView.setTextColor(Color.RED);
                    valid = false;
                }

                if(!isCVVOptional){
                    if (cardCVV.isEmpty() || cardCVV.length() < 3) {
                        cardCVVEditText.setError(getResources().getString(R.string.eghl_card_cvv_error));
                        valid = false;
                    }
                }

                if (hasExpired()) {
                    valid = false;
                }

                if (valid) {
                    // The year text plus the month text gives YYYYMM, for example "2030" + "07" =
                    // "203007", the same layout assignData parses.
                    TextView textView = (TextView) yearSpinner.getSelectedView();
                    String cardExpDate = textView.getText().toString();
                    textView = (TextView) monthSpinner.getSelectedView();
                    cardExpDate += textView.getText().toString();

                    String cardpan = cardNumber.replaceAll("-", "");
                    // For a token payment the token fields are kept and CardNo is cleared, so no
                    // card number leaves this screen.
                    if(isRecurring){
                        bundle.putString("TokenType", bundle.getString("TokenType"));
                        bundle.putString("Token", bundle.getString("Token"));
                        bundle.putString("CardNo", "");
                    }else{
                        bundle.putString("CardNo", cardpan);
                    }
                    bundle.putString("CardHolder", cardHolder);
                    bundle.putString("CardExp", cardExpDate);
                    // CardCVV2 is written only when the CVV field is shown.
                    if(!isCVVOptional){
                        bundle.putString("CardCVV2", cardCVV);
                    }
                    bundle.putString(CUST_OCP, "ON");
                    bundle.putString(PM_ENTRY, "1");

                    startPaymentActivity(bundle, CardEntryActivity.this);
                }
            }
        });
    }

    /**
     * Only the current year can be in the past, because the year list starts at currentYear. For
     * example, in June currentMonth is 5, so choosing "05" in the current year gives 5 <= 5 and
     * counts as expired, while "06" does not.
     */
    private boolean hasExpired() {
        if (monthSpinner.getSelectedItemPosition() > 0 && yearSpinner.getSelectedItemPosition() > 0) {
            int selectedMonth = Integer.parseInt(monthSpinner.getSelectedItem().toString());
            int selectedYear = Integer.parseInt(yearSpinner.getSelectedItem().toString());
            // currentMonth is zero-based, selectedMonth one-based: selectedMonth <= currentMonth is a past month
            if (currentYear == selectedYear && selectedMonth <= currentMonth) {
                return true;
            }
        }
        return false;
    }

    private void setupMonthSpinner() {
        monthList = new ArrayList<String>();
        monthList.add(getString(R.string.eghl_card_exp_date_mm));
        // Position 0 holds the "MM" placeholder and positions 1 to 12 hold "01" to "12", so a
        // position equals its month number.
        for (int i = 1; i < 13; i++) {
            monthList.add(String.format("%02d", i));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, monthList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(dataAdapter);
    }

    private void setupYearSpinner() {
        // The loop adds numOfYears + 1 entries, the current year and the 15 after it, after the
        // placeholder at position 0.
        int numOfYears = 15;
        yearList = new ArrayList<String>();
        yearList.add(getString(R.string.eghl_card_exp_date_yy));
        for (int i = 0; i < numOfYears + 1; i++) {
            yearList.add(String.valueOf(currentYear + i));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, yearList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(dataAdapter);
    }

    /**
     * Only the first character is read: "4" lights the Visa logo, "5" or "2" the Mastercard logo,
     * and anything else leaves both inactive. The callers never pass an empty string; an empty
     * field is sent as "0".
     */
    private void cardTypeUpdate(String card) {
        boolean visa = false;
        boolean mastercard = false;

        if (card == null) {
            try {
                cardNumberEditText.setError("Invalid Card");
            } catch (RuntimeException e) {
            }

        } else {
            switch (card.substring(0, 1)) {
                case "4":
                    visa = true;
                    break;
                case "5":
                case "2":

                    mastercard = true;
                    break;
            }

            visaCardView.setImageResource(visa ? R.drawable.visa : R.drawable.visa_in);
            masterCardView.setImageResource(mastercard ? R.drawable.mastercard : R.drawable.mastercard_in);
        }
    }

    /**
     * Edits made in afterTextChanged fire this watcher again, so the passes below must leave a
     * well-formed value unchanged for the repetition to stop.
     */
    public class CardFormatWatcher implements TextWatcher {
        private final static char separator = '-';

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (s.length()) {
                case 0:
                    cardTypeUpdate("0");
                    break;
                case 1:
                    cardTypeUpdate(s.toString());
                    break;
                default:
                    cardTypeUpdate(String.valueOf(s.charAt(0)));
                    break;
            }

            // Keeps a hyphen only at indexes 4, 9, 14, and so on, where (pos + 1) % 5 == 0, and
            // never as the last character. "12-34" becomes "1234", and "1234-" becomes "1234".
            for (int pos = 0; pos < s.length(); ) {
                if (separator == s.charAt(pos) && (((pos + 1) % 5) != 0 || pos + 1 == s.length())) {
                    s.delete(pos, pos + 1);
                } else {
                    pos++;
                }
            }

            // Puts a hyphen before any digit found at a group boundary. "12345" has '5' at index 4
            // and becomes "1234-5". No hyphen is added once the text already splits into more than
            // three groups.
            for (int pos = 4; pos < s.length(); pos += 5) {

                char c = s.charAt(pos);

                if (Character.isDigit(c)) {
                    int count = TextUtils.split(s.toString(), String.valueOf(separator)).length;
                    if (count > 3) {

                    } else {
                        s.insert(pos, "-");
                    }
                }
            }

            // The check runs only at 19 or more characters, meaning four full groups. It strips
            // the hyphens and sets an error when the Luhn check fails; the proceed handler treats
            // that error as an invalid number.
            if (!isRecurring && s.length() >= 19) {
                String cardpan = s.toString().replaceAll(String.valueOf(separator), "");
                if (!isProduction && (cardpan.equals("5555444433332222") || cardpan.equals("4444333322221414"))) {
                } else {
                    if (!Luhn.Check(cardpan)) {
                        cardNumberEditText.setError(getResources().getString(R.string.eghl_card_no_error));
                    }
                }
            }
        }
    }

    /**
     * PaymentActivity is not started here. The bundle goes back to the calling activity as result
     * data with RESULT_CANCELED, and this screen finishes.
     */
    private void startPaymentActivity(Bundle params, Activity activity) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtras(params);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }
}

/*
 * Collects the values of one payment request in a fluent builder and turns them into a Bundle
 * keyed by the constants inherited from Params. Each setter only stores its argument and returns
 * the builder, so calls can be chained in any order and the last call for a field wins. build then
 * copies every field into a new Bundle: strings with putString, the payment timeout with putInt
 * and the four flags with putBoolean. Two public key arrays name groups of those keys, and build
 * reads neither.
 */
package com.obsaria.sdk.params;

import android.os.Bundle;

import com.obsaria.sdk.ELogger;

public class PaymentParams extends Params {

    private static final String TAG = "PaymentParams";

    /**
     * Twelve of the keys build writes, in a fixed order. HASH_VALUE itself is not among them, and
     * the builder never derives a hash from these values.
     */
    public static final String[] HASH_KEYS = new String[]{
            SERVICE_ID,
            PAYMENT_ID,
            MERCHANT_RETURN_URL,
            MERCHANT_APPROVAL_URL,
            MERCHANT_UNAPPROVAL_URL,
            MERCHANT_CALLBACK_URL,
            AMOUNT,
            CURRENCY_CODE,
            CUST_IP,
            PAGE_TIMEOUT,
            CARD_NO,
            TOKEN,
    };

    //Extra keys specific for the client side.
    public static String[] CLIENT_EXCLUSIVE_KEYS = new String[]{
            PAYMENT_TIMEOUT,
            EXIT_MESSAGE,
            EXIT_TITLE,
            PAYMENT_GATEWAY,
            PASSWORD,
            TRIGGER_RETURN_URL,
            CVV_OPTIONAL,
            CARD_PAGE_ENABLED,
            TOKENIZE_REQUIRED
    };

    /**
     * Every field starts with a default (empty string, -1 or false) and build writes all of them,
     * so a built bundle holds every key even when its setter was never called. An unset string
     * reads back as the empty string, not null, and containsKey is true for each of these keys.
     */
    public static class Builder {
        /**
         * Setters do not check their arguments, so a null passed in replaces this empty default,
         * and build then stores null under the key.
         */
        private String currencyCode = "";
        private String paymentMethod = "";
        private String transactionType = "";
        private String serviceId = "";
        private String paymentId = "";
        private String orderNumber = "";
        private String paymentDesc = "";
        private String merchantReturnUrl = "";
        private String amount = "";
        private String custIp = "";
        private String custName = "";
        private String custEmail = "";
        private String custPhone = "";
        private String b4TaxAmt = "";
        private String taxAmt = "";
        private String merchantName = "";
        private String custMac = "";
        private String merchantApprovalUrl = "";
        private String merchantUnapprovalUrl = "";
        private String merchantCallbackUrl = "";
        private String languageCode = "";
        private String pageTimeout = "";
        private String cardHolder = "";
        private String cardNo = "";
        private String cardExp = "";
        private String cardCvv2 = "";
        private String issuingBank = "";
        private String billAddr = "";
        private String billPostal = "";
        private String billCity = "";
        private String billRegion = "";
        private String billCountry = "";
        private String shipAddr = "";
        private String shipPostal = "";
        private String shipCity = "";
        private String shipRegion = "";
        private String shipCountry = "";
        private String sessionId = "";
        private String tokenType = "";
        private String token = "";
        private String param6 = "";
        private String param7 = "";
        private String eppMonth = "";
        private String promoCode = "";

        private String hashValue = "";

        /**
         * These seven MasterPass values are written under keys without the MasterPass prefix.
         * ReqToken and PairingToken are the two that LightboxInteractor.proceedPairing substitutes
         * into its page.
         */
        private String reqToken = "";
        private String pairingToken = "";
        private String reqVerifier = "";
        private String pairingVerifier = "";
        private String checkoutResourceURL = "";
        private String cardID = "";
        private String preCheckoutID = "";
        /**
         * -1 is what build writes when setPaymentTimeout is never called. It is an int, separate
         * from the string pageTimeout stored under PageTimeout.
         */
        private int paymentTimeout = -1;
        private String exitTitle = "";
        private String exitMessage = "";
        private String paymentGateway = "";
        private String password = "";
        /**
         * The four flags default to false and are written with putBoolean, so getBoolean returns
         * false both when a flag is unset and when it is set to false.
         */
        private boolean triggerReturnURL = false;
        private boolean cardPageEnabled = false;
        private boolean cvvOptional = false;
        private boolean tokenizeRequired = false;

        private String[] REQUIRED_FIELDS = new String[]{
                transactionType,
                paymentMethod,
                serviceId,
                paymentId,
                orderNumber,
                paymentDesc,
                merchantReturnUrl,
                amount,
                currencyCode,
                custIp,
                custName,
                custEmail,
                custPhone
        };

        /**
         * Stored as given; no trimming, case change or format check happens before build.
         */
        public Builder setCurrencyCode(String mCurrencyCode) {
            this.currencyCode = mCurrencyCode;
            return this;
        }

        /**
         * Ends up under the key PymtMethod.
         */
        public Builder setPaymentMethod(String mPaymentMethod) {
            this.paymentMethod = mPaymentMethod;
            return this;
        }

        public Builder setTransactionType(String mTransactionType) {
            this.transactionType = mTransactionType;
            return this;
        }

        public Builder setServiceId(String mServiceId) {
            this.serviceId = mServiceId;
            return this;
        }

        public Builder setPaymentId(String mPaymentId) {
            this.paymentId = mPaymentId;
            return this;
        }

        public Builder setOrderNumber(String mOrderNumber) {
            this.orderNumber = mOrderNumber;
            return this;
        }

        public Builder setPaymentDesc(String mPaymentDesc) {
            this.paymentDesc = mPaymentDesc;
            return this;
        }

        public Builder setMerchantReturnUrl(String mMerchantReturnUrl) {
            this.merchantReturnUrl = mMerchantReturnUrl;
            return this;
        }

        /**
         * The amount stays a string, so build writes exactly what was passed: 10.00 remains 10.00,
         * with no rounding or parsing.
         */
        public Builder setAmount(String mAmount) {
            this.amount = mAmount;
            return this;
        }

        /**
         * One of the HASH_KEYS entries, like service ID, payment ID, amount and currency code.
         */
        public Builder setCustIp(String mCustIp) {
            this.custIp = mCustIp;
            return this;
        }

        public Builder setCustName(String mCustName) {
            this.custName = mCustName;
            return this;
        }

        public Builder setCustEmail(String mCustEmail) {
            this.custEmail = mCustEmail;
            return this;
        }

        public Builder setCustPhone(String mCustPhone) {
            this.custPhone = mCustPhone;
            return this;
        }

        /**
         * Written under B4TaxAmt; nothing checks it against taxAmt or amount.
         */
        public Builder setB4TaxAmt(String mB4TaxAmt) {
            this.b4TaxAmt = mB4TaxAmt;
            return this;
        }

        public Builder setTaxAmt(String mTaxAmt) {
            this.taxAmt = mTaxAmt;
            return this;
        }

        public Builder setMerchantName(String mMerchantName) {
            this.merchantName = mMerchantName;
            return this;
        }

        /**
         * Written under the key CustMAC, with MAC in capitals.
         */
        public Builder setCustMac(String mCustMac) {
            this.custMac = mCustMac;
            return this;
        }

        public Builder setMerchantApprovalUrl(String mMerchantApprovalUrl) {
            this.merchantApprovalUrl = mMerchantApprovalUrl;
            return this;
        }

        /**
         * Stored under MerchantUnApprovalURL, whose capital A differs from the setter's name.
         */
        public Builder setMerchantUnapprovalUrl(String mMerchantUnapprovalUrl) {
            this.merchantUnapprovalUrl = mMerchantUnapprovalUrl;
            return this;
        }

        /**
         * Stored under MerchantCallBackURL, with a capital B.
         */
        public Builder setMerchantCallbackUrl(String mMerchantCallbackUrl) {
            this.merchantCallbackUrl = mMerchantCallbackUrl;
            return this;
        }

        public Builder setLanguageCode(String mLanguageCode) {
            this.languageCode = mLanguageCode;
            return this;
        }

        /**
         * A string stored under PageTimeout. It is unrelated to setPaymentTimeout, which writes an
         * int under PaymentTimeOut.
         */
        public Builder setPageTimeout(String mPageTimeout) {
            this.pageTimeout = mPageTimeout;
            return this;
        }

        public Builder setCardHolder(String mCardHolder) {
            this.cardHolder = mCardHolder;
            return this;
        }

        /**
         * Written under CardNo, which is also in HASH_KEYS. No masked form is produced, and
         * CardNoMask is never written.
         */
        public Builder setCardNo(String mCardNo) {
            this.cardNo = mCardNo;
            return this;
        }

        public Builder setCardExp(String mCardExp) {
            this.cardExp = mCardExp;
            return this;
        }

        /**
         * Written under CardCVV2 whatever the CVVOptional flag holds; build applies no rule
         * between the two.
         */
        public Builder setCardCvv2(String mCardCvv2) {
            this.cardCvv2 = mCardCvv2;
            return this;
        }

        public Builder setIssuingBank(String mIssuingBank) {
            this.issuingBank = mIssuingBank;
            return this;
        }

        public Builder setBillAddr(String mBillAddr) {
            this.billAddr = mBillAddr;
            return this;
        }

        public Builder setBillPostal(String mBillPostal) {
            this.billPostal = mBillPostal;
            return this;
        }

        public Builder setBillCity(String mBillCity) {
            this.billCity = mBillCity;
            return this;
        }

        public Builder setBillRegion(String mBillRegion) {
            this.billRegion = mBillRegion;
            return this;
        }

        /**
         * Country values are plain strings; the builder does not check any code format.
         */
        public Builder setBillCountry(String mBillCountry) {
            this.billCountry = mBillCountry;
            return this;
        }

        public Builder setShipAddr(String mShipAddr) {
            this.shipAddr = mShipAddr;
            return this;
        }

        public Builder setShipPostal(String mShipPostal) {
            this.shipPostal = mShipPostal;
            return this;
        }

        public Builder setShipCity(String mShipCity) {
            this.shipCity = mShipCity;
            return this;
        }

        public Builder setShipRegion(String mShipRegion) {
            this.shipRegion = mShipRegion;
            return this;
        }

        public Builder setShipCountry(String mShipCountry) {
            this.shipCountry = mShipCountry;
            return this;
        }

        /**
         * Stored under SessionID, with ID in capitals.
         */
        public Builder setSessionId(String mSessionId) {
            this.sessionId = mSessionId;
            return this;
        }

        public Builder setTokenType(String mTokenType) {
            this.tokenType = mTokenType;
            return this;
        }

        /**
         * Token is in HASH_KEYS, while tokenType is not.
         */
        public Builder setToken(String mToken) {
            this.token = mToken;
            return this;
        }

        /**
         * Param6 and Param7 are passed through unchanged under keys of the same names.
         */
        public Builder setParam6(String mParam6) {
            this.param6 = mParam6;
            return this;
        }

        public Builder setParam7(String mParam7) {
            this.param7 = mParam7;
            return this;
        }

        /**
         * Kept as a string under EPPMonth; no numeric range is checked.
         */
        public Builder setEppMonth(String mEppMonth) {
            this.eppMonth = mEppMonth;
            return this;
        }

        public Builder setPromoCode(String mPromoCode) {
            this.promoCode = mPromoCode;
            return this;
        }

        /**
         * Any int is accepted, including zero or negatives; leaving it unset writes -1.
         */
        public Builder setPaymentTimeout(int paymentTimeout) {
            this.paymentTimeout = paymentTimeout;
            return this;
        }

        //Exit title and message are deprecated. Please override them in
        //strings.xml instead.
        @Deprecated
        public Builder setExitTitle(String exitTitle) {
            // The title is still stored and written under ExitTitle, and the warning is logged on
            // every call, not just the first.
            this.exitTitle = exitTitle;
            ELogger.w(TAG, "Deprecation notice: Please override 'eghl_cancel_dialog_title' in your strings.xml instead of setExitTitle()");
            return this;
        }

        @Deprecated
        public Builder setExitMessage(String exitMessage) {
            // Also logs its warning on each call; the message is written under ExitMessage.
            this.exitMessage = exitMessage;
            ELogger.w(TAG, "Deprecation notice: Please override 'eghl_cancel_dialog_message' in your strings.xml instead of setExitMessage()");
            return this;
        }

        /**
         * Stored under PaymentGateway, one of CLIENT_EXCLUSIVE_KEYS.
         */
        public Builder setPaymentGateway(String paymentGateway) {
            this.paymentGateway = paymentGateway;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * If this bundle reaches LightboxInteractor, an unset token fills its placeholder with an
         * empty string. A null set here makes String.replace throw NullPointerException.
         */
        public Builder setPairingToken(String pairingToken) {
            this.pairingToken = pairingToken;
            return this;
        }

        public Builder setReqToken(String reqToken) {
            this.reqToken = reqToken;
            return this;
        }

        /**
         * Verifiers are written under ReqVerifier and PairingVerifier; nothing in the builder
         * pairs them with their tokens.
         */
        public Builder setReqVerifier(String reqVerifier) {
            this.reqVerifier = reqVerifier;
            return this;
        }

        public Builder setPairingVerifier(String pairingVerifier) {
            this.pairingVerifier = pairingVerifier;
            return this;
        }

        /**
         * Written under CheckoutResourceURL without URL validation.
         */
        public Builder setCheckoutResourceURL(String checkoutResourceURL) {
            this.checkoutResourceURL = checkoutResourceURL;
            return this;
        }

        /**
         * Stored under CardId, and setPreCheckoutID under PreCheckoutId, with capitalisation that
         * differs from the setter names.
         */
        public Builder setCardID(String cardID) {
            this.cardID = cardID;
            return this;
        }

        public Builder setPreCheckoutID(String preCheckoutID) {
            this.preCheckoutID = preCheckoutID;
            return this;
        }

        /**
         * Written under TriggerReturnURL with putBoolean.
         */
        public Builder setTriggerReturnURL(boolean triggerReturnURL) {
            this.triggerReturnURL = triggerReturnURL;
            return this;
        }

        public Builder setCardPageEnabled(boolean cardPageEnabled) {
            this.cardPageEnabled = cardPageEnabled;
            return this;
        }

        /**
         * The setter name capitalises CVV the same way as the key CVVOptional.
         */
        public Builder setCVVOptional(boolean cvvOptional) {
            this.cvvOptional = cvvOptional;
            return this;
        }

        public Builder setTokenizeRequired(boolean tokenizeRequired) {
            this.tokenizeRequired = tokenizeRequired;
            return this;
        }

        /**
         * build copies this to HASH_VALUE exactly as set. The builder never computes it from the
         * HASH_KEYS values, so it changes only through this setter.
         */
        public Builder setHashValue(String mHashValue) {
            this.hashValue = mHashValue;
            return this;
        }

        public Bundle build() {
            // A new Bundle is made on each call, so the builder can be reused and later setter
            // calls do not alter bundles already built.
            Bundle bundle = new Bundle();
            bundle.putString(CURRENCY_CODE, currencyCode);
            bundle.putString(PAYMENT_METHOD, paymentMethod);
            bundle.putString(TRANSACTION_TYPE, transactionType);
            bundle.putString(SERVICE_ID, serviceId);
            bundle.putString(PAYMENT_ID, paymentId);
            bundle.putString(ORDER_NUMBER, orderNumber);
            bundle.putString(PAYMENT_DESC, paymentDesc);
            bundle.putString(MERCHANT_RETURN_URL, merchantReturnUrl);
            bundle.putString(AMOUNT, amount);
            bundle.putString(CUST_IP, custIp);
            bundle.putString(CUST_NAME, custName);
            bundle.putString(CUST_EMAIL, custEmail);
            bundle.putString(CUST_PHONE, custPhone);
            bundle.putString(B4_TAX_AMT, b4TaxAmt);
            bundle.putString(TAX_AMT, taxAmt);
            bundle.putString(MERCHANT_NAME, merchantName);
            bundle.putString(CUST_MAC, custMac);
            bundle.putString(MERCHANT_APPROVAL_URL, merchantApprovalUrl);
            bundle.putString(MERCHANT_UNAPPROVAL_URL, merchantUnapprovalUrl);
            bundle.putString(MERCHANT_CALLBACK_URL, merchantCallbackUrl);
            bundle.putString(LANGUAGE_CODE, languageCode);
            bundle.putString(PAGE_TIMEOUT, pageTimeout);
            bundle.putString(CARD_HOLDER, cardHolder);
            bundle.putString(CARD_NO, cardNo);
            bundle.putString(CARD_EXP, cardExp);
            bundle.putString(CARD_CVV2, cardCvv2);
            bundle.putString(ISSUING_BANK, issuingBank);
            bundle.putString(BILL_ADDR, billAddr);
            bundle.putString(BILL_POSTAL, billPostal);
            bundle.putString(BILL_CITY, billCity);
            bundle.putString(BILL_REGION, billRegion);
            bundle.putString(BILL_COUNTRY, billCountry);
            bundle.putString(SHIP_ADDR, shipAddr);
            bundle.putString(SHIP_POSTAL, shipPostal);
            bundle.putString(SHIP_CITY, shipCity);
            bundle.putString(SHIP_REGION, shipRegion);
            bundle.putString(SHIP_COUNTRY, shipCountry);
            bundle.putString(SESSION_ID, sessionId);
            bundle.putString(TOKEN_TYPE, tokenType);
            bundle.putString(TOKEN, token);
            bundle.putString(PARAM6, param6);
            bundle.putString(PARAM7, param7);
            bundle.putString(EPP_MONTH, eppMonth);
            bundle.putString(PROMO_CODE, promoCode);
            bundle.putString(MASTERPASS_REQ_TOKEN, reqToken);
            bundle.putString(MASTERPASS_PAIRING_TOKEN, pairingToken);
            bundle.putString(MASTERPASS_PAIRING_VERIFIER, pairingVerifier);
            bundle.putString(MASTERPASS_REQ_VERIFIER, reqVerifier);
            bundle.putString(MASTERPASS_CHECKOUT_RESOURCE_URL, checkoutResourceURL);
            bundle.putString(MASTERPASS_CARD_ID, cardID);
            bundle.putString(MASTERPASS_PRE_CHECKOUT_ID, preCheckoutID);
            // The only putInt. Reading PaymentTimeOut with getString returns null rather than the
            // number.
            bundle.putInt(PAYMENT_TIMEOUT, paymentTimeout);
            bundle.putString(EXIT_TITLE, exitTitle);
            bundle.putString(EXIT_MESSAGE, exitMessage);
            bundle.putBoolean(TRIGGER_RETURN_URL, triggerReturnURL);
            bundle.putBoolean(CARD_PAGE_ENABLED, cardPageEnabled);
            bundle.putBoolean(CVV_OPTIONAL, cvvOptional);
            bundle.putBoolean(TOKENIZE_REQUIRED, tokenizeRequired);
            bundle.putString(PAYMENT_GATEWAY, paymentGateway);
            bundle.putString(PASSWORD, password);
            // HASH_VALUE is written last, but Bundle lookups are by key, so the order of these
            // puts has no effect on reads.
            bundle.putString(HASH_VALUE, hashValue);
            return bundle;
        }
    }
}

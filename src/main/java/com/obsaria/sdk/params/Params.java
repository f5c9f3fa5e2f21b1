/*
 * Holds the string keys under which payment request values are written to and read from an Android
 * Bundle. The class is abstract and has only constants, so PaymentParams extends it to use the
 * keys unqualified, and LightboxInteractor reads its MasterPass keys through Params directly.
 * Bundle keys are case-sensitive, so the quoted strings, not the constant names, must match
 * wherever a bundle is built or read.
 */
package com.obsaria.sdk.params;

public abstract class Params {

    /**
     * PaymentParams.Builder.build writes each key from here through PROMO_CODE as a string, except
     * CARD_NO_MASK and CARD_TYPE, which it never writes.
     */
    public static final String CURRENCY_CODE = "CurrencyCode";
    /**
     * The stored key is the abbreviation PymtMethod, not the constant name.
     */
    public static final String PAYMENT_METHOD = "PymtMethod";
    public static final String TRANSACTION_TYPE = "TransactionType";
    public static final String SERVICE_ID = "ServiceID";
    public static final String PAYMENT_ID = "PaymentID";
    public static final String ORDER_NUMBER = "OrderNumber";
    public static final String PAYMENT_DESC = "PaymentDesc";
    public static final String MERCHANT_RETURN_URL = "MerchantReturnURL";
    public static final String AMOUNT = "Amount";
    /**
     * Written by build from setHashValue; it is not one of PaymentParams.HASH_KEYS.
     */
    public static final String HASH_VALUE = "HashValue";
    public static final String CUST_IP = "CustIP";
    public static final String CUST_NAME = "CustName";
    public static final String CUST_EMAIL = "CustEmail";
    public static final String CUST_PHONE = "CustPhone";
    public static final String B4_TAX_AMT = "B4TaxAmt";
    public static final String TAX_AMT = "TaxAmt";
    public static final String MERCHANT_NAME = "MerchantName";
    public static final String CUST_MAC = "CustMAC";
    public static final String MERCHANT_APPROVAL_URL = "MerchantApprovalURL";
    public static final String MERCHANT_UNAPPROVAL_URL = "MerchantUnApprovalURL";
    public static final String MERCHANT_CALLBACK_URL = "MerchantCallBackURL";
    public static final String LANGUAGE_CODE = "LanguageCode";
    public static final String PAGE_TIMEOUT = "PageTimeout";
    public static final String CARD_HOLDER = "CardHolder";
    public static final String CARD_NO = "CardNo";
    public static final String CARD_NO_MASK = "CardNoMask";
    public static final String CARD_TYPE = "CardType";
    public static final String CARD_EXP = "CardExp";
    public static final String CARD_CVV2 = "CardCVV2";
    public static final String ISSUING_BANK = "IssuingBank";
    public static final String BILL_ADDR = "BillAddr";
    public static final String BILL_POSTAL = "BillPostal";
    public static final String BILL_CITY = "BillCity";
    public static final String BILL_REGION = "BillRegion";
    public static final String BILL_COUNTRY = "BillCountry";
    public static final String SHIP_ADDR = "ShipAddr";
    public static final String SHIP_POSTAL = "ShipPostal";
    public static final String SHIP_CITY = "ShipCity";
    public static final String SHIP_REGION = "ShipRegion";
    public static final String SHIP_COUNTRY = "ShipCountry";
    public static final String SESSION_ID = "SessionID";
    public static final String TOKEN_TYPE = "TokenType";
    public static final String TOKEN = "Token";
    public static final String PARAM6 = "Param6";
    public static final String PARAM7 = "Param7";
    public static final String EPP_MONTH = "EPPMonth";
    public static final String PROMO_CODE = "PromoCode";
    /**
     * Lower-case unlike the keys around it, and build never writes it.
     */
    public static final String SDK = "sdk";

    /**
     * The Builder has no setters for these four lightbox keys, so a bundle from build lacks them.
     * LightboxInteractor reads all four, and uses the callback URL both in its template and to
     * match page URLs.
     */
    public static final String MASTERPASS_MERCHANT_CHECKOUT_ID = "MasterPassCheckoutId";
    public static final String MASTERPASS_LIGHTBOX_CALLBACK_URL = "MasterPassLightBoxCallBackURL";
    public static final String MASTERPASS_LIGHTBOX_JS_URL = "MasterPassLightBoxJSURL";
    public static final String MASTERPASS_LIGHTBOX_REQUEST_BASIC = "MasterPassLightBoxRequestBasic";

    /**
     * The constant names carry a MASTERPASS prefix but the stored keys do not; for example,
     * MASTERPASS_REQ_TOKEN is stored as ReqToken.
     */
    public static final String MASTERPASS_REQ_VERIFIER = "ReqVerifier";
    public static final String MASTERPASS_PAIRING_VERIFIER = "PairingVerifier";
    public static final String MASTERPASS_CHECKOUT_RESOURCE_URL = "CheckoutResourceURL";
    public static final String MASTERPASS_PAIRING_TOKEN = "PairingToken";
    public static final String MASTERPASS_REQ_TOKEN = "ReqToken";

    /**
     * Build writes CardId and PreCheckoutId but never LastFour.
     */
    public static final String MASTERPASS_LAST_FOUR = "LastFour";
    public static final String MASTERPASS_CARD_ID = "CardId";
    public static final String MASTERPASS_PRE_CHECKOUT_ID = "PreCheckoutId";

    /**
     * The nine keys from here down form PaymentParams.CLIENT_EXCLUSIVE_KEYS. Build stores
     * PaymentTimeOut as an int and the last four as booleans, so they must be read with getInt and
     * getBoolean.
     */
    public static final String PAYMENT_TIMEOUT = "PaymentTimeOut";
    public static final String EXIT_MESSAGE = "ExitMessage";
    public static final String EXIT_TITLE = "ExitTitle";
    public static final String PAYMENT_GATEWAY = "PaymentGateway";
    public static final String PASSWORD = "Password";
    public static final String TRIGGER_RETURN_URL = "TriggerReturnURL";
    public static final String CARD_PAGE_ENABLED = "cardPageEnabled";
    public static final String CVV_OPTIONAL = "CVVOptional";
    public static final String TOKENIZE_REQUIRED = "TokenizeRequired";
}

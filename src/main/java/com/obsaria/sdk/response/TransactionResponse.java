/*
 * Holds a transaction result's status, message and the raw response text it was built from.
 */
package com.obsaria.sdk.response;

public class TransactionResponse {

    /**
     * Every field starts as an empty string, so the getters return "" rather than null until set;
     * the setters store whatever they are given.
     */
    private String txnStatus = "";
    private String txnMessage = "";
    private String rawResponse = "";


    public TransactionResponse() {
        super();
    }

    public String getTxnStatus() {
        return txnStatus;
    }

    public void setTxnStatus(String txnStatus) {
        this.txnStatus = txnStatus;
    }

    public String getTxnMessage() {
        return txnMessage;
    }

    public void setTxnMessage(String txnMessage) {
        this.txnMessage = txnMessage;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }
}

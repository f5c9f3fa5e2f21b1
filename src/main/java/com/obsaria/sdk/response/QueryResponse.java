/*
 * Query result adding whether the transaction exists and a description to the base status fields.
 */
package com.obsaria.sdk.response;

public class QueryResponse extends TransactionResponse {

    /**
     * Key names for the two extra fields, TxnExists and QueryDesc.
     */
    public static final String TXN_EXISTS = "TxnExists";
    public static final String QUERY_DESC = "QueryDesc";

    /**
     * Both start as empty strings, so the getters return "" until a setter stores something else.
     */
    private String txnExist = "";
    private String queryDesc = "";

    public QueryResponse(){
        super();
    }

    public String getTxnExist() {
        return txnExist;
    }

    public void setTxnExist(String txnExist) {
        this.txnExist = txnExist;
    }

    public String getQueryDesc() {
        return queryDesc;
    }

    public void setQueryDesc(String queryDesc) {
        this.queryDesc = queryDesc;
    }

}

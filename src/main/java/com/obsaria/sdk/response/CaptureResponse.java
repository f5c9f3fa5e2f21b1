/*
 * Capture result carrying only the status, message and raw text inherited from
 * TransactionResponse.
 */
package com.obsaria.sdk.response;

public class CaptureResponse extends TransactionResponse {

    public CaptureResponse(){
        super();
    }

}

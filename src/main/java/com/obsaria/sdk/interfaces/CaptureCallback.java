/*
 * Transaction callback whose successful result arrives as a CaptureResponse.
 */
package com.obsaria.sdk.interfaces;

import com.obsaria.sdk.response.CaptureResponse;

public interface CaptureCallback extends TransactionCallback<CaptureResponse>{
	@Override
	public void onResponse(CaptureResponse response);
}

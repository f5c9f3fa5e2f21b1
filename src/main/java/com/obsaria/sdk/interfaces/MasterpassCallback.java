/*
 * Transaction callback whose successful result arrives as a plain string.
 */
package com.obsaria.sdk.interfaces;

public interface MasterpassCallback extends TransactionCallback<String> {
	@Override
	public void onResponse(String response);
}

/*
 * Transaction callback whose successful result arrives as a QueryResponse.
 */
package com.obsaria.sdk.interfaces;

import com.obsaria.sdk.response.QueryResponse;

public interface QueryCallback extends TransactionCallback<QueryResponse>{
	@Override
	public void onResponse(QueryResponse response);
}

/*
 * Generic result callback that receives either one response value or one exception.
 */
package com.obsaria.sdk.interfaces;

public interface TransactionCallback<T> {
	public void onResponse(T response);
	public void onError(Exception e);
}

/*
 * Adds finishing with a result intent and loading a raw page string.
 */
package com.obsaria.sdk.masterpass;

import android.content.Intent;

import com.obsaria.sdk.interfaces.BaseCallbackContract;

public interface LightboxListener extends BaseCallbackContract {

	void onFinish(int result, Intent data);
	void loadData(String data);
}

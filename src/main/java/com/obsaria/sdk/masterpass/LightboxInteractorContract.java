/*
 * Binds the generic web view interactor contract to LightboxListener callbacks.
 */
package com.obsaria.sdk.masterpass;

import com.obsaria.sdk.interfaces.WebviewInteractorContract;

interface LightboxInteractorContract extends WebviewInteractorContract<LightboxListener> {
}

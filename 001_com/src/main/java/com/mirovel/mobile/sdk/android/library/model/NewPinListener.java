/*
 * Takes the PIN created after a code exchange for an authenticated user. When PinValidator accepts
 * it under the client configuration, the refresh token is stored under that PIN and
 * StoreTokenListener reports to the handler saved on AuthorizationManager; a rejected PIN goes no
 * further here.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

final class NewPinListener implements MirovelPinProvidedHandler {
    final AuthorizationManager authorizationManager;

    NewPinListener(AuthorizationManager authorizationManager) {
        this.authorizationManager = authorizationManager;
    }

    @Override
    public void onPinProvided(char[] pin) {
        if (new PinValidator(this.authorizationManager.clientConfigFetcher.getClientConfig2()).validatePin(pin, DialogProvider.getInstance().getMirovelCreatePinDialog())) {
            this.authorizationManager.authTokenManager.storeRefreshToken(pin, new StoreTokenListener(this.authorizationManager, this.authorizationManager.authorizationHandler));
        }
    }
}

/*
 * Receives the new PIN during a PIN change. When PinValidator accepts it against the client
 * configuration, the refresh token is read with the old PIN and PinChangeReadListener stores it
 * under the new one. A rejected PIN goes no further here; validatePin also receives the create-PIN
 * dialog.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.handlers.PinValidator;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

final class ChangePinListener implements MirovelPinProvidedHandler {
    final AuthorizationManager authorizationManager;
    final char[] oldPin;

    ChangePinListener(AuthorizationManager authorizationManager, char[] oldPin) {
        this.authorizationManager = authorizationManager;
        this.oldPin = oldPin;
    }

    @Override
    public void onPinProvided(char[] pin) {
        if (new PinValidator(this.authorizationManager.clientConfigFetcher.getClientConfig2()).validatePin(pin, DialogProvider.getInstance().getMirovelCreatePinDialog())) {
            AuthTokenManager authTokenManager = this.authorizationManager.authTokenManager;
            authTokenManager.readRefreshToken(this.oldPin, new TokenReadHandler(authTokenManager, new PinChangeReadListener(this.authorizationManager, pin, this.oldPin)));
        }
    }
}

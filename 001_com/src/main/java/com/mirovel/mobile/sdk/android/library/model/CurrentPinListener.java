/*
 * Takes the PIN the user enters and tries it on the stored refresh token. The read goes through
 * TokenReadHandler, and RefreshTokenReadListener then calls requestAccessToken with the same PIN
 * and flag; the flag is false for sign-in from ValidationLoopListener and true for a PIN change
 * from ClientConfigRetryListener.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;

final class CurrentPinListener implements MirovelPinProvidedHandler {
    final MirovelAuthorizationHandler authorizationHandler;
    final boolean isChangePinRequest;
    final AuthorizationManager authorizationManager;

    CurrentPinListener(AuthorizationManager authorizationManager, MirovelAuthorizationHandler authorizationHandler, boolean isChangePinRequest) {
        this.authorizationManager = authorizationManager;
        this.authorizationHandler = authorizationHandler;
        this.isChangePinRequest = isChangePinRequest;
    }

    @Override
    public void onPinProvided(char[] pin) {
        AuthTokenManager authTokenManager = this.authorizationManager.authTokenManager;
        authTokenManager.readRefreshToken(pin, new TokenReadHandler(authTokenManager, new RefreshTokenReadListener(this.authorizationManager, pin, this.authorizationHandler, this.isChangePinRequest)));
    }
}

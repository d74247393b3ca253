/*
 * Links the PIN check to the token refresh: once the refresh token has been read with the entered
 * PIN, requestAccessToken runs with that PIN, the handler and the change flag, so
 * AuthorizationRequestListener knows which path to follow. A read exception goes straight to the
 * handler and no refresh is requested.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenReadCallback;

final class RefreshTokenReadListener implements TokenReadCallback {
    final MirovelAuthorizationHandler authorizationHandler;
    final AuthorizationManager authorizationManager;
    final boolean isChangePinRequest;
    final char[] pin;

    RefreshTokenReadListener(AuthorizationManager authorizationManager, char[] pin, MirovelAuthorizationHandler authorizationHandler, boolean isChangePinRequest) {
        this.authorizationManager = authorizationManager;
        this.pin = pin;
        this.authorizationHandler = authorizationHandler;
        this.isChangePinRequest = isChangePinRequest;
    }

    @Override
    public void readSuccess() {
        this.authorizationManager.requestAccessToken(this.pin, this.authorizationHandler, this.isChangePinRequest);
    }

    @Override
    public void readException(Exception ex) {
        this.authorizationHandler.authorizationException(ex);
    }
}

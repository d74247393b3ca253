/*
 * Finishes a PIN change once the refresh token was read with the old PIN. Success stores it under
 * the new PIN, reported through StoreTokenListener, then hands the old PIN to
 * CryptoUtils.wipeChars.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.TokenReadCallback;

import unnamed.CryptoUtils;

final class PinChangeReadListener implements TokenReadCallback {
    final AuthorizationManager authorizationManager;
    final char[] newPin;
    final char[] oldPin;

    PinChangeReadListener(AuthorizationManager authorizationManager, char[] newPin, char[] oldPin) {
        this.authorizationManager = authorizationManager;
        this.newPin = newPin;
        this.oldPin = oldPin;
    }

    @Override
    public void readSuccess() {
        this.authorizationManager.authTokenManager.storeRefreshToken(this.newPin, new StoreTokenListener(this.authorizationManager, this.authorizationManager.authorizationHandler));
        CryptoUtils.wipeChars(this.oldPin);
    }

    @Override
    public void readException(Exception ex) {
        // Both PIN arrays go to wipeChars before the handler runs, so the handler receives only
        // the exception.
        CryptoUtils.wipeChars(this.oldPin);
        CryptoUtils.wipeChars(this.newPin);
        this.authorizationManager.authorizationHandler.authorizationException(ex);
    }
}

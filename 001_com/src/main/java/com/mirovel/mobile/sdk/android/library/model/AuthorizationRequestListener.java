/*
 * Handles the reply to the token refresh started by requestAccessToken, in two modes. For a
 * sign-in the refresh token is stored under the entered PIN and StoreTokenListener reports the
 * outcome; for a PIN change it is stored under the current PIN with the result ignored, then a
 * create-PIN dialog starts ChangePinListener. A not-authenticated reply ends a PIN change with an
 * error but restarts registration for a sign-in.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RequestToAuthorizationAdapter;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import java.util.Arrays;

final class AuthorizationRequestListener extends RequestToAuthorizationAdapter {
    final MirovelAuthorizationHandler authorizationHandler;
    final AuthorizationManager authorizationManager;
    final boolean isChangePinRequest;
    final char[] pin;

    AuthorizationRequestListener(AuthorizationManager authorizationManager, MirovelAuthorizationHandler callback, boolean isChangePinRequest, char[] pin, MirovelAuthorizationHandler authorizationHandler) {
        super(callback);
        this.authorizationManager = authorizationManager;
        this.isChangePinRequest = isChangePinRequest;
        this.pin = pin;
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public void requestSuccess() {
        if (this.isChangePinRequest) {
            // The copy gives ChangePinListener its own array, separate from the one passed to
            // storeRefreshToken.
            char[] oldPin = Arrays.copyOf(this.pin, this.pin.length);
            this.authorizationManager.authTokenManager.storeRefreshToken(this.pin, new NoOpStorageListener(this.authorizationManager));
            DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new ChangePinListener(this.authorizationManager, oldPin));
            return;
        }
        this.authorizationManager.authTokenManager.storeRefreshToken(this.pin, new StoreTokenListener(this.authorizationManager, this.authorizationHandler));
    }

    @Override
    public void requestErrorNotAuthenticated() {
        if (this.isChangePinRequest) {
            this.authorizationHandler.authorizationErrorNotAuthenticated();
            return;
        }
        // As in AuthorizationRequestHandler, stored tokens are cleared before re-registering with
        // the scopes and handlers saved by authorize().
        this.authorizationManager.authTokenManager.clearStoredTokens();
        this.authorizationManager.clientRegistrationManager.registerClient2(new RegistrationListener(this.authorizationManager, this.authorizationManager.scopes, this.authorizationManager.authorizationHandler, this.authorizationManager.initAuthorizationHandler));
    }

    @Override
    public void requestErrorInvalidApplication() {
        this.authorizationHandler.authorizationErrorInvalidApplication();
    }
}

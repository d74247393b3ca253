/*
 * Handles the reply to the code-for-token request sent from handleAuthorizationResponse. On
 * success an authenticated user is asked to create a PIN, which NewPinListener checks and stores,
 * while otherwise success is reported at once. A not-authenticated reply clears stored tokens and
 * restarts registration with the scopes and handlers that authorize() saved on the manager.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RequestToAuthorizationAdapter;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

final class AuthorizationRequestHandler extends RequestToAuthorizationAdapter {
    final AuthorizationManager authorizationManager;

    AuthorizationRequestHandler(AuthorizationManager authorizationManager, MirovelAuthorizationHandler callback) {
        super(callback);
        this.authorizationManager = authorizationManager;
    }

    @Override
    public void requestSuccess() {
        if (this.authorizationManager.authTokenManager.isAuthenticated()) {
            DialogProvider.getInstance().getMirovelCreatePinDialog().createPin(new NewPinListener(this.authorizationManager));
        } else {
            this.authorizationManager.authorizationHandler.authorizationSuccess();
        }
    }

    @Override
    public void requestErrorNotAuthenticated() {
        // Tokens are cleared before registering again, so the restarted flow does not reuse them.
        this.authorizationManager.authTokenManager.clearStoredTokens();
        this.authorizationManager.clientRegistrationManager.registerClient2(new RegistrationListener(this.authorizationManager, this.authorizationManager.scopes, this.authorizationManager.authorizationHandler, this.authorizationManager.initAuthorizationHandler));
    }

    @Override
    public void requestErrorInvalidApplication() {
        this.authorizationManager.authorizationHandler.authorizationErrorInvalidApplication();
    }
}

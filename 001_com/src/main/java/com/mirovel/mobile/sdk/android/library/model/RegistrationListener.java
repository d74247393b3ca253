/*
 * Reacts to client registration. Success calls authorize() again with the captured scopes and
 * handlers, which re-checks registration and, once registered, validates the client. Each failure
 * maps to one handler method, with a bad request reported as a registration failure. It is created
 * by authorize() and by the listeners that clear tokens after an invalid or unauthenticated
 * client.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

final class RegistrationListener implements ClientRegistrationHandler {
    final MirovelAuthorizationHandler authorizationHandler;
    final AuthorizationManager authorizationManager;
    final AuthorizationInitHandler initAuthorizationHandler;
    final String[] scopes;

    RegistrationListener(AuthorizationManager authorizationManager, String[] scopes, MirovelAuthorizationHandler authorizationHandler, AuthorizationInitHandler initAuthorizationHandler) {
        this.authorizationManager = authorizationManager;
        this.scopes = scopes;
        this.authorizationHandler = authorizationHandler;
        this.initAuthorizationHandler = initAuthorizationHandler;
    }

    @Override
    public void registrationSuccess() {
        this.authorizationManager.authorize(this.scopes, this.authorizationHandler, this.initAuthorizationHandler);
    }

    @Override
    public void registrationErrorInvalidApplication() {
        this.authorizationHandler.authorizationErrorInvalidApplication();
    }

    @Override
    public void registrationError() {
        this.authorizationHandler.authorizationError();
    }

    @Override
    public void registrationErrorBadRequest() {
        this.authorizationHandler.authorizationErrorClientRegistrationFailed();
    }
}

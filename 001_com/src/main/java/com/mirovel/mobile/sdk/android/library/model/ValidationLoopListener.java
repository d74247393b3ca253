/*
 * Decides where a sign-in goes after client validation. An authenticated user is asked for the
 * current PIN and continues through the refresh-token path; otherwise the client configuration is
 * fetched and ClientConfigLoadListener starts the authorization URL step. An invalid client clears
 * stored tokens and registers again, which leads back to authorize(); the other failures each map
 * to one handler method.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ValidationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

final class ValidationLoopListener implements ValidationHandler {
    final MirovelAuthorizationHandler authorizationHandler;
    final AuthorizationManager authorizationManager;
    final AuthorizationInitHandler initAuthorizationHandler;
    final String[] scopes;

    ValidationLoopListener(AuthorizationManager authorizationManager, MirovelAuthorizationHandler authorizationHandler, String[] scopes, AuthorizationInitHandler initAuthorizationHandler) {
        this.authorizationManager = authorizationManager;
        this.authorizationHandler = authorizationHandler;
        this.scopes = scopes;
        this.initAuthorizationHandler = initAuthorizationHandler;
    }

    @Override
    public void validationSuccess() {
        if (this.authorizationManager.authTokenManager.isAuthenticated()) {
            // The false flag marks a sign-in, so AuthorizationRequestListener stores the token
            // under the entered PIN instead of starting a PIN change.
            DialogProvider.getInstance().getMirovelCurrentPinDialog().getCurrentPin(new CurrentPinListener(this.authorizationManager, this.authorizationHandler, false));
        } else {
            this.authorizationManager.clientConfigFetcher.fetchClientConfig(new ClientConfigLoadListener(this.authorizationManager, this.initAuthorizationHandler, this.scopes, this.authorizationHandler));
        }
    }

    @Override
    public void validationErrorInvalidClient() {
        // Tokens are cleared before registering again, so the restarted flow does not reuse them.
        this.authorizationManager.authTokenManager.clearStoredTokens();
        this.authorizationManager.clientRegistrationManager.registerClient2(new RegistrationListener(this.authorizationManager, this.scopes, this.authorizationHandler, this.initAuthorizationHandler));
    }

    @Override
    public void validationErrorInvalidApplication() {
        this.authorizationHandler.authorizationErrorInvalidApplication();
    }

    @Override
    public void validationErrorUnsupportedOS() {
        this.authorizationHandler.authorizationErrorUnsupportedOS();
    }

    @Override
    public void validationError() {
        this.authorizationHandler.authorizationError();
    }

    @Override
    public void validationLoopDetected() {
        // A detected loop is reported as a generic error without restarting registration.
        this.authorizationHandler.authorizationError();
    }
}

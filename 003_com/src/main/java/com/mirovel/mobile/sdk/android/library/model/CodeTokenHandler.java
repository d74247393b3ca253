/*
 * Handles the result of exchanging the redirect grant for tokens.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RequestHandler;

/*package*/ final class CodeTokenHandler extends RequestHandler
{
    private final AuthorizationController controller;

    /*package*/ CodeTokenHandler(final AuthorizationController controller, final MirovelAuthorizationHandler authorizationHandler) {
        super(authorizationHandler);
        this.controller = controller;
    }

    @Override
    public void requestSuccess() {
        // If the exchange left a refresh token, the user must set a PIN through promptNewPin
        // before success is reported; otherwise success is reported at once.
        if (controller.authenticator.hasRefreshToken()) {
            controller.promptNewPin();
        }
        else {
            controller.authorizationHandler.authorizationSuccess();
        }
    }

    @Override
    public void requestErrorNotAuthenticated() {
        // A not-authenticated reply discards stored data and re-registers, using the scopes and
        // handlers that startAuthorization saved on the controller.
        controller.authenticator.clearStoredData();
        controller.clientConfigLoader.registerClient2(
                new RegistrationCallback(controller, controller.scopes, controller.authorizationHandler, controller.initAuthorizationHandler)
        );
    }
}

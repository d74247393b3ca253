/*
 * Handles the token-refresh result for both PIN paths, branching on isChangePinRequest. In change
 * mode the user goes on to choose a new PIN and an auth failure is only reported. Otherwise tokens
 * are stored again under the verified PIN, or on an auth failure the client is reset and
 * registered again.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.StorageCallback;

/*package*/ final class RefreshTokenHandler extends RequestHandler
{
    private final AuthorizationController controller;
    private final MirovelAuthorizationHandler authorizationHandler;
    private final char[] pin;
    private final boolean isChangePinRequest;

    /*package*/ RefreshTokenHandler(final AuthorizationController controller, final MirovelAuthorizationHandler authorizationHandler,
                                    final boolean isChangePinRequest, final char[] pin, final MirovelAuthorizationHandler authorizationHandler2) {
        // The first handler goes to RequestHandler and the last is kept here; PinReadCallback
        // passes the same object for both.
        super(authorizationHandler);
        this.controller = controller;
        this.authorizationHandler = authorizationHandler2;
        this.isChangePinRequest = isChangePinRequest;
        this.pin = pin;
    }

    @Override
    public void requestSuccess() {
        // In change mode promptNewPin starts new-PIN entry; otherwise tokens are stored under the
        // PIN just verified.
        if (isChangePinRequest) {
            controller.promptNewPin();
        }
        else {
            final StorageCallback storageHandler = new StoreTokensHandler(controller, authorizationHandler);
            controller.authenticator.storeTokens(pin, storageHandler);
        }
    }

    @Override
    public void requestErrorNotAuthenticated() {
        // In change mode the failure is only reported. Otherwise stored data is wiped and
        // registration restarts with the controller's saved scopes and handlers.
        if (isChangePinRequest) {
            authorizationHandler.authorizationErrorNotAuthenticated();
        }
        else {
            controller.authenticator.clearStoredData();
            controller.clientConfigLoader.registerClient2(new RegistrationCallback(controller, controller.scopes, controller.authorizationHandler, controller.initAuthorizationHandler));
        }
    }
}

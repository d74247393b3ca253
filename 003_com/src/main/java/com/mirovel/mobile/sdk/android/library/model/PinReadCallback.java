/*
 * Once the PIN has unlocked stored data, refreshes the access token with the client credentials.
 * RefreshTokenHandler then either prompts for a new PIN in change mode or stores tokens again
 * under the same PIN.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenReadCallback;

/*package*/ final class PinReadCallback implements TokenReadCallback
{
    private final AuthorizationController controller;
    /**
     * The array is kept as given and later passed to storeTokens by RefreshTokenHandler.
     */
    private final char[] pin;
    private final MirovelAuthorizationHandler authorizationHandler;
    private final boolean isChangePinRequest;

    /*package*/ PinReadCallback(final AuthorizationController controller, final char[] pin, final MirovelAuthorizationHandler authorizationHandler,
                                final boolean isChangePinRequest) {
        this.controller = controller;
        this.pin = pin;
        this.authorizationHandler = authorizationHandler;
        this.isChangePinRequest = isChangePinRequest;
    }

    @Override
    public void readSuccess() {
        // Seed taken from the shared table; with the other seeds it yields the decoded text passed
        // as refreshAccessToken's second argument.
        final byte grantHint = AuthorizationController.encodedStrings[27];
        final RequestHandler requestHandler = new RefreshTokenHandler(controller, authorizationHandler, isChangePinRequest, pin, authorizationHandler);
        controller.authenticator.refreshAccessToken(controller.clientConfigLoader.getClientCredentials(), AuthorizationController.decodeString(grantHint, AuthorizationController.decodeOffset - 1, AuthorizationController.encodedStrings[20]), requestHandler);
    }

    @Override
    public void readException(final java.lang.Exception exception) {
        // Read exceptions go to the handler unchanged; no stored data is cleared here.
        authorizationHandler.authorizationException(exception);
    }
}

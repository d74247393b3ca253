/*
 * Takes the PIN from the dialog and asks the token store to verify it. The store's inner
 * PinVerifiedHandler reports to a PinReadCallback that carries the same PIN and change-mode flag
 * forward.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenReadCallback;

/*package*/ final class PinProvidedCallback implements MirovelPinProvidedHandler
{
    private final AuthorizationController controller;
    private final MirovelAuthorizationHandler authorizationHandler;
    private final boolean isChangePinRequest;

    /*package*/ PinProvidedCallback(final AuthorizationController controller, final MirovelAuthorizationHandler authorizationHandler,
                                    final boolean isChangePinRequest) {
        this.controller = controller;
        this.authorizationHandler = authorizationHandler;
        this.isChangePinRequest = isChangePinRequest;
    }

    @Override
    public void pinProvided(final char[] pin) {
        final TokenReadCallback readHandler = new PinReadCallback(controller, pin, authorizationHandler, isChangePinRequest);
        // The qualified new ties the inner handler to this authenticator instance.
        controller.authenticator.verifyPin(pin, controller.authenticator.new PinVerifiedHandler(readHandler));
    }
}

/*
 * Forwards token-request failures to a MirovelAuthorizationHandler, so login code reports them
 * through its authorization callbacks. Being abstract, it leaves requestSuccess and
 * requestErrorNotAuthenticated for subclasses to implement.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/** Simple wrapper to fallthrough all the wrong login errors which are handled by MirovelAuthorizationHandler */
public abstract class AuthorizationTokenRequestHandler implements MirovelTokenRequestHandler {

    /**
     * Receives every forwarded error. The constructor stores it without a null check, so a null
     * here fails only when an error arrives.
     */
    private final MirovelAuthorizationHandler authorizationHandler;

    public AuthorizationTokenRequestHandler(MirovelAuthorizationHandler authorizationHandlerRef) {
        this.authorizationHandler = authorizationHandlerRef;
    }

    @Override
    public void requestError() {
        authorizationHandler.authorizationError();
    }

    @Override
    public void requestErrorInvalidRequest() {
        authorizationHandler.authorizationErrorInvalidRequest();
    }

    @Override
    public void requestErrorInvalidGrant(int pinRemainingAttemptsRef) {
        authorizationHandler.authorizationErrorInvalidGrant(pinRemainingAttemptsRef);
    }

    @Override
    public void requestErrorUnauthorizedClient() {
        // An unauthorized client is reported as authorizationErrorNotAuthorized, the only mapping
        // here whose names differ.
        authorizationHandler.authorizationErrorNotAuthorized();
    }

    @Override
    public void requestErrorInvalidScope() {
        authorizationHandler.authorizationErrorInvalidScope();
    }

    @Override
    public void requestErrorInvalidGrantType() {
        authorizationHandler.authorizationErrorInvalidGrantType();
    }
}

/*
 * Receives the outcome of an authorization: success, an exception, or one of several specific
 * errors. AuthorizationTokenRequestHandler forwards token-request errors into it.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelAuthorizationHandler {

    void authorizationSuccess();

    void authorizationError();

    void authorizationException(Exception exceptionRef);

    void authorizationErrorInvalidRequest();

    void authorizationErrorClientRegistrationFailed();

    void authorizationErrorInvalidState();

    /**
     * pinRemainingAttemptsRef arrives unchanged from
     * MirovelTokenRequestHandler.requestErrorInvalidGrant.
     */
    void authorizationErrorInvalidGrant(int pinRemainingAttemptsRef);

    void authorizationErrorNotAuthenticated();

    void authorizationErrorInvalidScope();

    void authorizationErrorNotAuthorized();

    void authorizationErrorInvalidGrantType();

    void authorizationErrorTooManyPinFailures();

    void authorizationClientConfigFailed();
}

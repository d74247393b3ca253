package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Callback interface for an authorization request.
 */
@Deprecated
public interface MirovelAuthorizationHandler {
    /**
     * Called, when the user authorization was successfull.
     */
    void authorizationSuccess();

    /**
     * Called, when the user authorization has an unknown error.
     */
    void authorizationError();

    /**
     * Called, when there was an exception on the user authorization.
     */
    void authorizationException(Exception exception);

    /**
     * Called, when the user authorization was not successfull as the request was invalid.
     */
    void authorizationErrorInvalidRequest();

    /**
     * Called, when the user authorization was not successfull as the client registration failed.
     */
    void authorizationErrorClientRegistrationFailed();

    /**
     * Called, when the user authorization was not successfull as the state is invalid.
     */
    void authorizationErrorInvalidState();

    /**
     * Called, when the user authorization was not successfull as the grant is invalid.
     */
    void authorizationErrorInvalidGrant(int remainingFailureCount);

    /**
     * Called, when the user authorization was not successfull as the client was not authenticated before.
     */
    void authorizationErrorNotAuthenticated();

    /**
     * Called, when the user authorization was not successfull as the scope was invalid.
     */
    void authorizationErrorInvalidScope();

    /**
     * Called, when the user authorization was not successfull as the client is not authorized.
     */
    void authorizationErrorNotAuthorized();

    /**
     * Called, when the user authorization was not successfull as the granttype is invalid.
     */
    void authorizationErrorInvalidGrantType();

    /**
     * Called, when the user authorization was not successfull as there were too many failed pin entries.
     */
    void authorizationErrorTooManyPinFailures();

    /**
     * Called, when the user authorization was not successfull as the application is in a invalid state.
     */
    void authorizationErrorInvalidApplication();

    /**
     * Called, when the user authorization was not successfull as the current OS is not supported.
     */
    void authorizationErrorUnsupportedOS();
}

package com.mirovel.mobile.sdk.android.library.handlers;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

/**
 * State and error handler for user authentication.
 */
public interface MirovelAuthenticationHandler {
    /**
     * Called, when the user authentication was successfull.
     */
    void authenticationSuccess(UserProfile userProfile);

    /**
     * Called, when the user authentication has an unknown error.
     */
    void authenticationError();

    /**
     * Called, when there was an exception on the user authentication.
     */
    void authenticationException(Exception exception);

    /**
     * Called, when the user authentication was not successfull as the request was invalid.
     */
    void authenticationErrorInvalidRequest();

    /**
     * Called, when the user authentication was not successfull as the client registration failed.
     */
    void authenticationErrorClientRegistrationFailed();

    /**
     * Called, when the user authentication was not successfull as the state is invalid.
     */
    void authenticationErrorInvalidState();

    /**
     * Called, when the user authentication was not successfull as the grant is invalid.
     */
    void authenticationErrorInvalidGrant(int remainingFailureCount);

    /**
     * Called, when the user authentication was not successfull as the client was not authenticated before.
     */
    void authenticationErrorNotAuthenticated();

    /**
     * Called, when the user authentication was not successfull as the scope was invalid.
     */
    void authenticationErrorInvalidScope();

    /**
     * Called, when the user authentication was not successfull as the client is not authorized.
     */
    void authenticationErrorNotAuthorized();

    /**
     * Called, when the user authentication was not successfull as the granttype is invalid.
     */
    void authenticationErrorInvalidGrantType();

    /**
     * Called, when the user authentication was not successfull as there were too many failed pin entries.
     */
    void authenticationErrorTooManyPinFailures();

    /**
     * Called, when the user authentication was not successfull as the application is in a invalid state.
     */
    void authenticationErrorInvalidApplication();

    /**
     * Called, when the user authentication was not successfull as the current OS is not supported.
     */
    void authenticationErrorUnsupportedOS();

    /**
     * Called, when the user authentication was not successfull as the profile is invalid.
     */
    void authenticationErrorInvalidProfile();
}

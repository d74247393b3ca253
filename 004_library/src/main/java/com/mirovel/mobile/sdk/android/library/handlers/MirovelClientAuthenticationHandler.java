package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Callback interface for a client authentication request.
 */
public interface MirovelClientAuthenticationHandler {
    /**
     * Called, when the client authentication was successfull.
     */
    void requestSuccess();

    /**
     * Called, when the client authentication has an unknown error.
     */
    void requestError();

    /**
     * Called, when the client authentication was not successfull as the request was invalid.
     */
    void requestErrorInvalidRequest();

    /**
     * Called, when the client authentication was not successfull as the client was no authenticated.
     */
    void requestErrorNotAuthenticated();

    /**
     * Called, when the client authentication was not successfull as the grant is invalid.
     */
    void requestErrorInvalidGrant();

    /**
     * Called, when the client authentication was not successfull as the client is not authorized.
     */
    void requestErrorUnauthorizedClient();

    /**
     * Called, when the client authentication was not successfull as the scope was invalid.
     */
    void requestErrorInvalidScope();

    /**
     * Called, when the client authentication was not successfull as the granttype is invalid.
     */
    void requestErrorInvalidGrantType();

    /**
     * Called, when the client authentication was not successfull as the application is in a invalid state.
     */
    void requestErrorInvalidApplication();

    /**
     * Called, when the client authentication was not successfull as the profile is in a invalid state.
     */
    void requestErrorInvalidProfile();
}

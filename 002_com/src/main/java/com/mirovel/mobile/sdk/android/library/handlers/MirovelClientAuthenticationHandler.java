package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Interface for handling callbacks which report the outcome of a client authentication request.
 */
public interface MirovelClientAuthenticationHandler {
    /**
     * This method gets called if the authentication request was successful.
     */
    void requestSuccess();

    /**
     * This method gets called if something went wrong that caused the request to fail.
     */
    void requestError();

    /**
     * This method gets called if the request was invalid.
     */
    void requestErrorInvalidRequest();

    /**
     * This method gets called if the current subject (user) for the request is not authenticated.
     */
    void requestErrorNotAuthenticated();

    /**
     * This method gets called if the request has sent an invalid grant.
     */
    void requestErrorInvalidGrant();

    /**
     * This method gets called if an unauthorized client has sent the request.
     */
    void requestErrorUnauthorizedClient();

    /**
     * This method gets called if the request has sent an invalid scope.
     */
    void requestErrorInvalidScope();

    /**
     * This method gets called if the request contains an invalid grant type.
     */
    void requestErrorInvalidGrantType();

    /**
     * This method gets called if the request was sent from an invalid application.
     */
    void requestErrorInvalidApplication();
}

/*
 * Outcome callbacks for a token request. AuthorizationTokenRequestHandler and
 * ResourceTokenRequestHandler turn its errors into authorization or resource-call callbacks.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelTokenRequestHandler {

    void requestSuccess();

    void requestError();

    void requestErrorInvalidRequest();

    void requestErrorNotAuthenticated();

    void requestErrorInvalidGrant(int pinRemainingAttemptsRef);

    void requestErrorUnauthorizedClient();

    void requestErrorInvalidScope();

    void requestErrorInvalidGrantType();
}

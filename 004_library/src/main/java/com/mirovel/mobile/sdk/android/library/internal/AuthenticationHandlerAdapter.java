/*
 * Forwards client-authentication request errors to a MirovelAuthenticationHandler by calling the
 * matching authentication error callback, so code that reports errors through the
 * client-authentication interface can drive an authentication handler. The wrapped handler is
 * fixed at construction and shared with subclasses through the protected field. Because the class
 * is abstract, any interface methods not defined here must come from a concrete subclass.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelClientAuthenticationHandler;

public abstract class AuthenticationHandlerAdapter implements MirovelClientAuthenticationHandler {

    protected final MirovelAuthenticationHandler authenticationHandler;

    public AuthenticationHandlerAdapter(final MirovelAuthenticationHandler authenticationHandler) {
        this.authenticationHandler = authenticationHandler;
    }

    public void requestError() {
        authenticationHandler.authenticationError();
    }

    public void requestErrorInvalidRequest() {
        authenticationHandler.authenticationErrorInvalidRequest();
    }

    /**
     * An unauthorized client is reported as a not-authorized authentication error; this is the
     * only method here whose target name differs from its own.
     */
    public void requestErrorUnauthorizedClient() {
        authenticationHandler.authenticationErrorNotAuthorized();
    }

    public void requestErrorInvalidScope() {
        authenticationHandler.authenticationErrorInvalidScope();

    }

    public void requestErrorInvalidGrantType() {
        authenticationHandler.authenticationErrorInvalidGrantType();
    }

    public void requestErrorNotAuthenticated() {
        authenticationHandler.authenticationErrorNotAuthenticated();
    }

    @Override
    public void requestErrorInvalidApplication() {
        authenticationHandler.authenticationErrorInvalidApplication();
    }
}

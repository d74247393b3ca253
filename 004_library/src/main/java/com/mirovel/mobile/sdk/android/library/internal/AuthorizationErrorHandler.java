/*
 * Adapts authorization outcomes to a MirovelErrorResourceHandler: every error and exception
 * callback collapses into the one resourceCallErrorAuthenticationFailed call, while
 * authorizationSuccess does nothing. The type parameter lets callers keep their concrete handler
 * type, and the handler is fixed at construction.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler;

public class AuthorizationErrorHandler<T extends MirovelErrorResourceHandler>
        implements MirovelAuthorizationHandler {

    /**
     * Receives every failure notification; if it is null, each error callback throws
     * NullPointerException.
     */
    private final T resourceHandler;

    public AuthorizationErrorHandler(final T resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    /**
     * Success needs no action here, so the resource handler hears nothing on this path.
     */
    @Override
    public void authorizationSuccess() {

    }

    @Override
    public void authorizationError() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    /**
     * The exception is not passed on, so its details stop at this point.
     */
    @Override
    public void authorizationException(Exception e) {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorClientRegistrationFailed() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorInvalidState() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    /**
     * The remaining failure count is not forwarded; the resource handler sees the same failure as
     * for any other error.
     */
    @Override
    public void authorizationErrorInvalidGrant(int remainingFailureCount) {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorNotAuthenticated() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorInvalidScope() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorNotAuthorized() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorInvalidGrantType() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorTooManyPinFailures() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorInvalidApplication() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void authorizationErrorUnsupportedOS() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }
}

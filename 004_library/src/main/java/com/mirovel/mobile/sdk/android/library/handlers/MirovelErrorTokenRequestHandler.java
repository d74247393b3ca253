/*
 * Routes token-request failures into error callbacks on a resource handler. Success does nothing.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public class MirovelErrorTokenRequestHandler<T extends MirovelErrorResourceHandler> implements MirovelTokenRequestHandler {

    private final T resourceHandler;

    public MirovelErrorTokenRequestHandler(T resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public void requestSuccess() {

    }

    @Override
    public void requestError() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void requestErrorInvalidRequest() {
        resourceHandler.resourceCallBadRequest();
    }

    @Override
    public void requestErrorInvalidGrant(int failures) {
        // Throws at runtime, so this handler must not be given an invalid-grant outcome.
        throw new UnsupportedOperationException("Not possible in this flow");
    }

    @Override
    public void requestErrorUnauthorizedClient() {
        resourceHandler.getUnauthorizedClient();
    }

    @Override
    public void requestErrorInvalidScope() {
        resourceHandler.getScopeError();
    }

    @Override
    public void requestErrorNotAuthenticated() {
        // The first not-authenticated result is not reported; it only sets retry. A second one,
        // with retry already true, reports an unauthorized client. Nothing here clears retry.
        if (resourceHandler.isRetry()) {
            resourceHandler.getUnauthorizedClient();
        }
        resourceHandler.setRetry(true);
    }

    @Override
    public void requestErrorInvalidGrantType() {
        resourceHandler.getInvalidGrantType();
    }
}

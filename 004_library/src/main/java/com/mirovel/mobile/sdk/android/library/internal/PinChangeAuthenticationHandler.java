/*
 * Adapts authentication outcomes to a PIN-change handler. A successful authentication means the
 * PIN was changed, and a wrong current PIN reports how many attempts remain. Too many PIN failures
 * has its own callback, exceptions pass through unchanged, and every other error collapses into
 * pinChangeError. notifyInvalidClient is not part of the authentication interface and is called
 * directly on this class.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

public final class PinChangeAuthenticationHandler implements MirovelAuthenticationHandler {

    private final MirovelChangePinHandler handler;

    public PinChangeAuthenticationHandler(final MirovelChangePinHandler handler) {
        this.handler = handler;
    }

    @Override
    public void authenticationSuccess(final UserProfile userProfile) {
        handler.pinChanged();
    }

    @Override
    public void authenticationError() {
        handler.pinChangeError();
    }

    @Override
    public void authenticationException(final Exception exception) {
        handler.pinChangeException(exception);
    }

    @Override
    public void authenticationErrorInvalidRequest() {
        handler.pinChangeError();
    }

    @Override
    public void authenticationErrorClientRegistrationFailed() {
        handler.pinChangeError();
    }

    @Override
    public void authenticationErrorInvalidState() {
        handler.pinChangeError();
    }

    @Override
    public void authenticationErrorInvalidGrant(final int remainingFailureCount) {
        // The remaining failure count is forwarded unchanged, so a value of 2 reaches
        // invalidCurrentPin as 2.
        handler.invalidCurrentPin(remainingFailureCount);
    }

    @Override
    public void authenticationErrorNotAuthenticated() {
        handler.pinChangeError();
    }

    @Override
    public void authenticationErrorInvalidScope() {
        handler.pinChangeError();
    }

    @Override
    public void authenticationErrorNotAuthorized() {
        handler.pinChangeError();
    }

    @Override
    public void authenticationErrorInvalidGrantType() {
        handler.pinChangeError();
    }

    @Override
    public void authenticationErrorTooManyPinFailures() {
        // This is kept apart from pinChangeError so the handler can tell the too-many-failures
        // case from other failures.
        handler.pinChangeErrorTooManyPinFailures();
    }

    @Override
    public void authenticationErrorInvalidApplication() {
        handler.pinChangeError();
    }

    @Override
    public void authenticationErrorUnsupportedOS() {
        handler.pinChangeError();
    }

    @Override
    public void authenticationErrorInvalidProfile() {
        handler.pinChangeError();
    }

    public final void notifyInvalidClient() {
        // This is the only path to pinChangeErrorInvalidClient, since no authentication callback
        // maps to it.
        handler.pinChangeErrorInvalidClient();
    }
}

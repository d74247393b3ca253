/*
 * Lets an authorization callback receive the results of an authentication flow. Each
 * authentication event is forwarded to the wrapped MirovelAuthorizationHandler under its
 * authorization-named counterpart. Arguments such as the exception or the remaining attempt count
 * pass through unchanged, while the user profile given on success is dropped.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

public final class AuthorizationHandlerAdapter implements MirovelAuthenticationHandler {

    /**
     * Set once in the constructor and never null-checked, so a null handler surfaces as a
     * NullPointerException on the first forwarded event.
     */
    private MirovelAuthorizationHandler authorizationHandler;

    public AuthorizationHandlerAdapter(final MirovelAuthorizationHandler authorizationHandler) {
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public void authenticationSuccess(final UserProfile userProfile) {
        // The authorization callback takes no profile, so the profile is discarded here.
        authorizationHandler.authorizationSuccess();
    }

    @Override
    public void authenticationError() {
        authorizationHandler.authorizationError();
    }

    @Override
    public void authenticationException(final Exception e) {
        authorizationHandler.authorizationException(e);
    }

    @Override
    public void authenticationErrorInvalidRequest() {
        authorizationHandler.authorizationErrorInvalidRequest();
    }

    @Override
    public void authenticationErrorClientRegistrationFailed() {
        authorizationHandler.authorizationErrorClientRegistrationFailed();
    }

    @Override
    public void authenticationErrorInvalidState() {
        authorizationHandler.authorizationErrorInvalidState();
    }

    @Override
    public void authenticationErrorInvalidGrant(final int remainingFailureAttempts) {
        // The count is passed on as is, so the receiver can report how many tries are left.
        authorizationHandler.authorizationErrorInvalidGrant(remainingFailureAttempts);
    }

    @Override
    public void authenticationErrorNotAuthenticated() {
        authorizationHandler.authorizationErrorNotAuthenticated();
    }

    @Override
    public void authenticationErrorInvalidScope() {
        authorizationHandler.authorizationErrorInvalidScope();
    }

    @Override
    public void authenticationErrorNotAuthorized() {
        authorizationHandler.authorizationErrorNotAuthorized();
    }

    @Override
    public void authenticationErrorInvalidGrantType() {
        authorizationHandler.authorizationErrorInvalidGrantType();
    }

    @Override
    public void authenticationErrorTooManyPinFailures() {
        authorizationHandler.authorizationErrorTooManyPinFailures();
    }

    @Override
    public void authenticationErrorInvalidApplication() {
        authorizationHandler.authorizationErrorInvalidApplication();
    }

    @Override
    public void authenticationErrorUnsupportedOS() {
        authorizationHandler.authorizationErrorUnsupportedOS();
    }

    @Override
    public void authenticationErrorInvalidProfile() {
        // There is no invalid-profile counterpart, so this case falls back to the generic
        // authorizationError and looks the same to the receiver as authenticationError.
        authorizationHandler.authorizationError();
    }
}

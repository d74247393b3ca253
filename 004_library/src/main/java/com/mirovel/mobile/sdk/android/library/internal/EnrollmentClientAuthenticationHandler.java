/*
 * Maps every client-authentication request error handled here onto a single enrollmentFailure call
 * on the wrapped fingerprint enrollment handler. The enrollment caller therefore learns only that
 * enrollment failed, not why. Because the class is abstract, any interface methods not defined
 * here must come from a concrete subclass.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelClientAuthenticationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelFingerprintEnrollmentHandler;

public abstract class EnrollmentClientAuthenticationHandler implements MirovelClientAuthenticationHandler {

    protected final MirovelFingerprintEnrollmentHandler enrollmentHandler;

    public EnrollmentClientAuthenticationHandler(final MirovelFingerprintEnrollmentHandler enrollmentHandler) {
        this.enrollmentHandler = enrollmentHandler;
    }

    public void requestError() {
        enrollmentHandler.enrollmentFailure();
    }

    public void requestErrorInvalidRequest() {
        enrollmentHandler.enrollmentFailure();
    }

    public void requestErrorNotAuthenticated() {
        enrollmentHandler.enrollmentFailure();
    }

    public void requestErrorUnauthorizedClient() {
        enrollmentHandler.enrollmentFailure();
    }

    public void requestErrorInvalidScope() {
        enrollmentHandler.enrollmentFailure();
    }

    public void requestErrorInvalidGrantType() {
        enrollmentHandler.enrollmentFailure();
    }

    @Override
    public void requestErrorInvalidApplication() {
        enrollmentHandler.enrollmentFailure();
    }

    /**
     * Unlike AuthenticationHandlerAdapter, this class also handles the invalid-profile error.
     */
    @Override
    public void requestErrorInvalidProfile() {
        enrollmentHandler.enrollmentFailure();
    }
}

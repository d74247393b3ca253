/*
 * Adapts a MirovelMobileAuthEnrollmentHandler to the MirovelMobileAuthenticationEnrollmentHandler
 * interface by forwarding each callback to the wrapped handler, mostly to the method of the same
 * name.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthenticationEnrollmentHandler;

public final class EnrollmentHandlerAdapter implements MirovelMobileAuthenticationEnrollmentHandler {
    /**
     * The constructor does not check for null; a null handler fails with NullPointerException on
     * the first callback.
     */
    private MirovelMobileAuthEnrollmentHandler enrollmentHandler;

    public EnrollmentHandlerAdapter(MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        this.enrollmentHandler = enrollmentHandler;
    }

    @Override
    public final void enrollmentSuccess() {
        enrollmentHandler.enrollmentSuccess();
    }

    @Override
    public final void enrollmentError() {
        enrollmentHandler.enrollmentError();
    }

    /**
     * The one renamed mapping: a not-authenticated result reaches the wrapped handler as
     * enrollmentAuthenticationError.
     */
    @Override
    public final void enrollmentNotAuthenticated() {
        enrollmentHandler.enrollmentAuthenticationError();
    }

    @Override
    public final void enrollmentException(Exception exception) {
        // Forwards the exception object as received, without wrapping it.
        enrollmentHandler.enrollmentException(exception);
    }

    @Override
    public final void enrollmentNotAvailable() {
        enrollmentHandler.enrollmentNotAvailable();
    }

    @Override
    public final void enrollmentInvalidRequest() {
        enrollmentHandler.enrollmentInvalidRequest();
    }

    @Override
    public final void enrollmentInvalidClientCredentials() {
        enrollmentHandler.enrollmentInvalidClientCredentials();
    }

    @Override
    public final void enrollmentDeviceAlreadyEnrolled() {
        enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
    }

    @Override
    public final void enrollmentUserAlreadyEnrolled() {
        enrollmentHandler.enrollmentUserAlreadyEnrolled();
    }
}

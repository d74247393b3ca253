/*
 * Outcome callbacks for mobile-auth enrollment: success, an exception, or a specific error such as
 * a device or user already enrolled.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelMobileAuthEnrollmentHandler {

    void enrollmentSuccess();

    void enrollmentError();

    void enrollmentAuthenticationError();

    void enrollmentException(Exception exceptionRef);

    void enrollmentNotAvailable();

    void enrollmentInvalidRequest();

    void enrollmentInvalidClientCredentials();

    void enrollmentDeviceAlreadyEnrolled();

    void enrollmentUserAlreadyEnrolled();

    void enrollmentInvalidTransaction();
}

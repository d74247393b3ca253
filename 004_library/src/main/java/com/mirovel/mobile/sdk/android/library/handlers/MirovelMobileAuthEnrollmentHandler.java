package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Callback interface for an mobileAuth enrollment request.
 */
@Deprecated
public interface MirovelMobileAuthEnrollmentHandler {
    /**
     * Called, when the mobileAuth enrollment was successfull.
     */
    void enrollmentSuccess();

    /**
     * Called, when the mobileAuth enrollment has an unknown error.
     */
    void enrollmentError();

    /**
     * Called, when the mobileAuth enrollment was not successfull as the user was not authenticated.
     */
    void enrollmentAuthenticationError();

    /**
     * Called, when there was an exception on the mobileAuth enrollment request.
     */
    void enrollmentException(Exception exception);

    /**
     * Called, when the mobileAuth enrollment was not successfull as mobile auth is not available.
     */
    void enrollmentNotAvailable();

    /**
     * Called, when the mobileAuth enrollment was not successfull as the request was invalid.
     */
    void enrollmentInvalidRequest();

    /**
     * Called, when the mobileAuth enrollment was not successfull as the client credentials were invalid.
     */
    void enrollmentInvalidClientCredentials();

    /**
     * Called, when the mobileAuth enrollment was not successfull as the device is already enroll.
     */
    void enrollmentDeviceAlreadyEnrolled();

    /**
     * Called, when the mobileAuth enrollment was not successfull as the user is already enroll.
     */
    void enrollmentUserAlreadyEnrolled();

    /**
     * Called, when the mobileAuth enrollment was not successfull as the transaction was invalid.
     */
    void enrollmentInvalidTransaction();
}

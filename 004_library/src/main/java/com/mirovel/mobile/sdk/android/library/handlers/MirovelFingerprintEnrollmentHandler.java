package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Told how MirovelClient.enrollForFingerprintAuthentication ended.
 */
public interface MirovelFingerprintEnrollmentHandler {

    void enrollmentSuccess();

    void enrollmentFailure();

    void enrollmentErrorTooManyPinFailures();

    /**
     * Receives the number of PIN attempts left after a wrong PIN.
     */
    void enrollmentErrorInvalidPin(int remainingAttempts);
}

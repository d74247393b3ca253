/*
 * Reports the outcome of registration: success, or one of three error kinds.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public interface RegistrationCallback {
    void registrationSuccess();

    void registrationErrorInvalidApplication();

    void registrationError();

    void registrationErrorBadRequest();
}

/*
 * Validation outcome callbacks, with a separate signal when a validation loop is detected.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface ClientValidationHandler {

    void validationSuccess();

    void validationError();

    void validationLoopDetected();
}

package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * state handler for pin change requests
 */
public interface MirovelChangePinHandler {
    /**
     * Called, when the pin has been succesfully changed.
     */
    void pinChanged();

    /**
     * Called, when the current pin was not valid.
     */
    void invalidCurrentPin(int remainingFailureCount);

    /**
     * Called, when there were too many failed pin entries.
     */
    void pinChangeErrorTooManyPinFailures();

    /**
     * Called, when the client is not valid.
     */
    void pinChangeErrorInvalidClient();

    /**
     * Called, when the pin change has an unknown error.
     */
    void pinChangeError();

    /**
     * Called, when there was an exception on the pin change.
     */
    void pinChangeException(Exception exception);
}

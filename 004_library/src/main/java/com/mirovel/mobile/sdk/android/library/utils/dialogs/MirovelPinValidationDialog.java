package com.mirovel.mobile.sdk.android.library.utils.dialogs;

/**
 * Told which rule of the client's PIN policy a new PIN breaks; one method is called per check
 * that fails.
 */
public interface MirovelPinValidationDialog {

    void pinTooShort();

    void pinShouldNotBeASequence();

    /**
     * Receives the policy's limit on similar digits.
     */
    void pinShouldNotUseSimilarDigits(Integer maxSimilarDigits);

    void pinBlackListed();
}

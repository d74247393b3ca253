/*
 * Contract for a confirmation dialog with fingerprint input: showConfirmation reports the user's
 * positive, negative or fallback choice to the handler.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

public interface ConfirmationWithFingerprint {

    void setContext(final Context context);

    void showConfirmation(final String title, final ConfirmationWithFingerprintHandler confirmationWithFingerprintHandler);

    void askForFingerprint();

    void onFingerprintReceived();

    void hideConfirmation();

    /**
     * Callback receiving exactly which button or fallback path the user took.
     */
    interface ConfirmationWithFingerprintHandler {

        void confirmationPositiveClick();

        void confirmationNegativeClick();

        void confirmationFallbackClick();
    }
}

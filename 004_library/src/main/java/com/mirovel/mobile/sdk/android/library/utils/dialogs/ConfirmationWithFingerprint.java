/*
 * Contract for a confirmation dialog that can also take a fingerprint. setContext provides the
 * Android Context, showConfirmation registers the handler, and the handler receives positive,
 * negative or fallback choices.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

public interface ConfirmationWithFingerprint {

    void showConfirmation(String message, UserProfile userProfile, final ConfirmationWithFingerprintHandler handler);

    void askForFingerprint();

    void onFingerprintReceived();

    void hideConfirmation();

    void setContext(Context context);

    interface ConfirmationWithFingerprintHandler {

        void confirmationPositiveClick();

        void confirmationNegativeClick();

        void confirmationFallbackClick();
    }
}

package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

public interface ConfirmationWithPin {

    /**
     * The dialog is told how many PIN attempts have failed so far and how many are allowed.
     */
    void showConfirmation(String message, String title, UserProfile userProfile, int attemptCount,
                          int maxAllowedAttempts, final ConfirmationWithPinHandler handler);

    void setContext(Context context);

    interface ConfirmationWithPinHandler {

        /**
         * The PIN arrives as a char array so it can be cleared after use.
         */
        void confirmationPositiveClick(char[] pin);

        void confirmationNegativeClick();
    }
}

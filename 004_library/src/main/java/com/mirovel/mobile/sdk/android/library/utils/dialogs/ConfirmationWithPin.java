package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

public interface ConfirmationWithPin {

    /**
     * Button labels are given as ints, while the title and message are Strings.
     */
    void showConfirmation(String message, String title, UserProfile userProfile, int positiveButton,
                          int negativeButton, final ConfirmationWithPinHandler handler);

    void setContext(Context context);

    interface ConfirmationWithPinHandler {

        /**
         * The PIN arrives as a char array so it can be cleared after use.
         */
        void confirmationPositiveClick(char[] pin);

        void confirmationNegativeClick();
    }
}

/*
 * Contract for a two-button alert shown for a user profile, with AlertHandler told which button
 * was pressed.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

public interface AlertInterface {

    void showAlert(String title, String message, UserProfile userProfile, String positiveButton,
                   String negativeButton, final AlertHandler handler);

    interface AlertHandler {
        void alertPositiveClick();

        void alertNegativeClick();
    }

}

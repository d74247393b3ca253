/*
 * Shows a two-button confirmation for a notification. The selector picks the dialog for the
 * notification type, and that dialog's positive and negative clicks are turned into confirmed()
 * and canceled() on the caller's handler. The selector must be set before showDialog or setContext
 * is called.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.entity.UserProfile;

public class ConfirmationDialogBase {
    private ConfirmationDialogSelector confirmationDialogSelector;

    public void setConfirmationDialogSelector(ConfirmationDialogSelector confirmationDialogSelector) {
        this.confirmationDialogSelector = confirmationDialogSelector;
    }

    public void showDialog(String message, final UserProfile userProfile, final String notificationType,
                           final ConfirmationDialog.ConfirmationDialogHandler confirmationDialogHandler) {

        // These defaults apply to every type except "authenticate", which gets login-specific
        // labels. notificationType must be non-null because equals is called on it.
        String positiveButtonText = "Accept";
        String negativeButtonText = "Deny";

        if (notificationType.equals("authenticate")) {
            positiveButtonText = "Login";
            negativeButtonText = "This is not me";
        }
        // The title is passed as null, so only the message, the profile and the chosen labels
        // reach the dialog.
        confirmationDialogSelector.selectConfirmationDialog(notificationType)
                .showAlert(null, message, userProfile, positiveButtonText, negativeButtonText,
                        new AlertInterface.AlertHandler() {

                            @Override
                            public void alertPositiveClick() {
                                confirmationDialogHandler.confirmed();
                            }

                            @Override
                            public void alertNegativeClick() {
                                confirmationDialogHandler.canceled();
                            }
                        });
    }

    public void setContext(Context context) {
        confirmationDialogSelector.setContext(context);
    }

}

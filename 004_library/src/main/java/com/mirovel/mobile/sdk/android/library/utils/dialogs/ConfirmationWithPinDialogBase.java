/*
 * Shows a PIN confirmation through the configured ConfirmationWithPin dialog with the attempt
 * counts, then forwards the entered PIN, or a cancel, to the caller's handler. The dialog must be
 * set before showDialog or setContext is called.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.handlers.ConfirmationWithPinDialogHandler;

public class ConfirmationWithPinDialogBase {

    private ConfirmationWithPin confirmationDialog;

    public void setConfirmationWithPinDialog(ConfirmationWithPin confirmationDialog) {
        this.confirmationDialog = confirmationDialog;
    }

    public void showDialog(String message, int attempts, int maxAttemptsNumber,
                           final ConfirmationWithPinDialogHandler confirmationDialogHandler) {

        confirmationDialog.showConfirmation(null, message, null, attempts, maxAttemptsNumber, new ConfirmationWithPin.ConfirmationWithPinHandler() {
            @Override
            public void confirmationPositiveClick(char[] pin) {
                // The PIN arrives as a char array and is passed on as that same array, not
                // converted to a String.
                confirmationDialogHandler.confirmed(pin);
            }

            @Override
            public void confirmationNegativeClick() {
                confirmationDialogHandler.canceled();
            }
        });
    }

    public void setContext(Context context) {
        confirmationDialog.setContext(context);
    }
}

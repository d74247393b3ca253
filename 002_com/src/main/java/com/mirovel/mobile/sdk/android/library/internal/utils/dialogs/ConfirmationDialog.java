/*
 * Shows a message for a given notification type and reports the user's choice through a handler
 * with confirmed and canceled callbacks.
 */
package com.mirovel.mobile.sdk.android.library.internal.utils.dialogs;

public interface ConfirmationDialog {
    public void showDialog(final String message, final String notificationType, final ConfirmationDialogHandler confirmationDialogHandler);

    public static interface ConfirmationDialogHandler {
        void confirmed();

        void canceled();
    }
}

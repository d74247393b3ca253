/*
 * Shows a two-button confirmation by asking the ConfirmationDialogSelector for an AlertInterface
 * that matches the notification type. The alert's positive and negative clicks are forwarded to
 * the handler's confirmed and canceled. The selector must be set before showDialog or setContext,
 * because both use it.
 */
package com.mirovel.mobile.sdk.android.library.internal.utils.dialogs;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.AlertInterface;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialogSelector;

public class ConfirmationDialogBase implements ConfirmationDialog {

    private ConfirmationDialogSelector confirmationDialogSelector;

    public void setConfirmationDialogSelector(final ConfirmationDialogSelector confirmationDialogSelector) {
        this.confirmationDialogSelector = confirmationDialogSelector;
    }

    @Override
    public void showDialog(final String message, final String notificationType, final ConfirmationDialogHandler confirmationDialogHandler) {
        String positive = "Accept";
        String negative = "Deny";
        // Only the exact type "authenticate" gets Login and "This is not me", and any other type
        // keeps Accept and Deny. A null type throws here.
        if (notificationType.equals("authenticate")) {
            positive = "Login";
            negative = "This is not me";
        }

        AlertInterface alert = confirmationDialogSelector.selectConfirmationDialog(notificationType);
        alert.showAlert(null, message, null, positive, negative, new AlertInterface.AlertHandler() {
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
        // Passes the context straight to the shared selector, so it applies to every dialog that
        // uses that selector.
        confirmationDialogSelector.setContext(context);
    }
}

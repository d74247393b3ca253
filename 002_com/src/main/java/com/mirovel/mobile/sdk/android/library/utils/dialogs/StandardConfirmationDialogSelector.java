/*
 * Returns the same StandardAlert for every notification type and passes Context updates to it, so
 * later alerts use the new Context.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

public class StandardConfirmationDialogSelector implements ConfirmationDialogSelector {

    private final StandardAlert standardAlert;

    public StandardConfirmationDialogSelector(Context context) {
        standardAlert = new StandardAlert(context);
    }

    @Override
    public AlertInterface selectConfirmationDialog(String notificationTypeIdentifier) {
        // The identifier is not read.
        return standardAlert;
    }

    @Override
    public void setContext(Context context) {
        standardAlert.setContext(context);
    }
}

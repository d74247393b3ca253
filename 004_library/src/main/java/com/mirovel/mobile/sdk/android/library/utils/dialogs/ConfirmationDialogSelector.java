package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

/**
 * Set by the app: picks the alert that asks the user to confirm a push authentication request,
 * by the request's notification type.
 */
public interface ConfirmationDialogSelector {

    /**
     * The alert returned here is the one shown for a request of this notification type.
     */
    AlertInterface selectConfirmationDialog(String notificationType);

    void setContext(Context context);
}

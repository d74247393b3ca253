/*
 * Contract for showing a confirmation prompt; the handler is told whether the user confirmed or
 * canceled.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface ConfirmationDialog {

  void showDialog(final String message, final String notificationType, final ConfirmationDialogHandler confirmationDialogHandler);

  interface ConfirmationDialogHandler {

    void confirmed();

    void canceled();
  }
}

/*
 * Contract for a confirmation dialog that reports the user's choice as confirmed or canceled.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface ConfirmationDialogInterface {
  interface ConfirmationDialogHandler{
    void confirmed();
    void canceled();
  }
  void showDialog(final String description, String infoType, final ConfirmationDialogHandler confirmationDialogHandler);
}

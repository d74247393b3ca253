/*
 * Callback pair that reports a PIN dialog's outcome: the entered PIN, or cancellation.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface ConfirmationWithPinDialogHandler {

  void confirmed(char[] pin);

  void canceled();
}

package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

/**
 * This is a Dialog interface for pin dialogs
 */
public interface PinDialogInterface {

  /**
   * Called with the PIN as entered once the positive button is pressed.
   */
  public interface PinDialogHandler {

    public void pinProvided(char[] pin);
  }

  /**
   * Shows the dialog and provides the PIN to the pinProvided method
   *
   * @param pinDialogHandler
   */
  public void showDialog(PinDialogHandler pinDialogHandler, String dialogMessage);

  public void setContext(Context context);

  /**
   * These three calls report PIN rule failures by changing the text shown to the user.
   */
  void pinBlackListed(String dialogMessage);

  void pinShouldNotBeASequence(String dialogMessage);

  void pinShouldNotUseSimilarDigits(String dialogMessage, int similar);
}

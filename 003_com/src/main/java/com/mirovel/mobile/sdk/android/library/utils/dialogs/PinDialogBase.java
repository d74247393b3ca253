/*
 * Forwards PIN entry requests and PIN rule violation messages to the PinDialogInterface given to
 * setPinDialog, adding no logic of its own. Until setPinDialog is called, every method throws a
 * NullPointerException because the delegate is null.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;

public class PinDialogBase {
  
  private PinDialogInterface pinDialogInterface;
  
  /**
   * This field is public, static and non-final, so any code can read or replace this shared value
   * of 5.
   */
  public static int PIN_LENGTH = 5;
  
  public void setPinDialog (PinDialogInterface anotherDialog) {
    pinDialogInterface = anotherDialog;
  }
  
  public void pinBlackListed(final String description) {
    pinDialogInterface.pinBlackListed(description);
  }
  
  public void pinShouldNotBeASequence(final String description) {
    pinDialogInterface.pinShouldNotBeASequence(description);
  }
  
  public void pinShouldNotUseSimilarDigits(final String description, final int maxSimilarDigits) {
    pinDialogInterface.pinShouldNotUseSimilarDigits(description, maxSimilarDigits);
  }
  
  
  public void pinTooShort(final String description) {
    pinDialogInterface.pinTooShort(description);
  }
  
  public void pinsNotEqual(final String description) {
    pinDialogInterface.pinsNotEqual(description);
  }

  public void showDialog(final MirovelPinProvidedHandler mirovelPinProvidedHandler, final String description) {
      pinDialogInterface.showDialog(mirovelPinProvidedHandler, description);
  }

  public void setContext (Context context) {
    pinDialogInterface.setContext(context);
  }
}

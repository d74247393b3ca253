/*
 * Contract for a confirmation that also asks for a PIN. A positive click delivers the PIN as a
 * char array; a negative click carries nothing.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

public interface ConfirmationWithPin {

  interface ConfirmationWithPinHandler {

    void confirmationPositiveClick(char[] pin);

    void confirmationNegativeClick();
  }


  /**
   * Both button titles are passed as int values, not as strings.
   */
  void showConfirmation(final String description, final String infoType, final int confirmButtonTitle,
                        final int cancelButtonTitle, final ConfirmationWithPinHandler confirmationWithPinHandler);

  void setContext (Context context);
}

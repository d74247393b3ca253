/*
 * Contract for a two-button alert whose clicks come back through an AlertHandler.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

public interface AlertInterface {
  
  interface AlertHandler {
    void alertPositiveClick();
    
    void alertNegativeClick();
  }
  
  void showAlert(final String title, final String message, final String positiveButtonTitle, final String negativeButtonTitle, final AlertHandler handler);
}

/*
 * Contract for the view that collects a PIN and tells the user why a chosen PIN was rejected, with
 * one method per rule. showDialog takes a MirovelPinProvidedHandler along with the description.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelPinProvidedHandler;

public interface PinDialogInterface {
  void showDialog(final MirovelPinProvidedHandler mirovelPinProvidedHandler, final String description);
  
  void setContext (Context context);
  
  void pinBlackListed(final String description);
  void pinShouldNotBeASequence(final String description);
  /**
   * This is the only rule method that also receives a number: the limit on similar digits.
   */
  void pinShouldNotUseSimilarDigits(final String description, final int maxSimilarDigits);
  void pinTooShort(final String description);
  void pinsNotEqual(final String description);
  
}

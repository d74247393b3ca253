/*
 * Shows a yes/no confirmation. It picks button labels according to infoType, asks the injected
 * ConfirmationDialogSelector for the alert matching infoType, and turns that alert's clicks into
 * confirmed or canceled calls on the caller's handler. setConfirmationDialogSelector must run
 * before showDialog or setContext.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

public class ConfirmationDialogBase implements ConfirmationDialogInterface {
  
  private ConfirmationDialogSelector confirmationDialogSelector;
  
  public void setConfirmationDialogSelector (ConfirmationDialogSelector selector) {
    this.confirmationDialogSelector = selector;
  }
  
  @Override
  public void showDialog (final String description, String infoType, final ConfirmationDialogHandler confirmationDialogHandler) {
    
    String confirmText = decodeString(0, 31, 8);
    String cancelText = decodeString(3, 4, 10);
    
    // One infoType value replaces both labels with a second pair, and every other value keeps the
    // default pair. infoType must not be null, because equals is called on it.
    if ( infoType.equals(decodeString(32, 7, 2))) {
      confirmText = decodeString(11, 0, 9);
      cancelText = decodeString(19, 18, 0);
    }
    
    // The alert receives a null title, so only the description and the two labels are supplied.
    confirmationDialogSelector.selectConfirmationDialog(infoType).showAlert(null, description, confirmText, cancelText, new AlertInterface.AlertHandler() {
      @Override
      public void alertPositiveClick () {
        confirmationDialogHandler.confirmed();
      }
      
      @Override
      public void alertNegativeClick () {
        confirmationDialogHandler.canceled();
      }
    });
  }
  
  public void setContext (Context context) {
    confirmationDialogSelector.setContext(context);
  }
  
  private static final byte[] encodedData = {
    5, -68, 102, -5, 38, -5, 5, 8, 36, 12,
    14, 23, 2, -9, 0, 12, 9, -8, -3, 1,
    22, -12, 23, 4, 13, -80, 76, 13, -80, 81,
    4, 8, -81, 80, -5, 37, 3, 5, 14, 7};
  
  // Builds a string from the running differences stored in encodedData.
  private static String decodeString(int value, int index, int lengthOffset) {
    // Produces 14 - lengthOffset bytes, starting from 65 + value. Each further byte adds
    // encodedData[index] - 3, where index starts at index + 4 and rises by one per byte, so one
    // call reads 13 - lengthOffset table entries.
    byte[] data = encodedData;
    value += 65;
    int last = 14 - lengthOffset;
    index += 4;
    int position = -1;
    byte[] decoded = new byte[last];
    last--;
    while (true) {
      position++;
      decoded[position] = (byte) value;
      if (position == last) {
        return new String(decoded, 0).intern();
      }
      value = value + data[index] - 3;
      index++;
    }
  }
}

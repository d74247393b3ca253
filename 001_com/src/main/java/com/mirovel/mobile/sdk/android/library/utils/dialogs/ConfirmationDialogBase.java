/*
 * Shows a confirmation prompt through the alert that a ConfirmationDialogSelector picks for the
 * notification type. The alert's positive and negative clicks become the handler's confirmed and
 * canceled calls. Button labels are rebuilt by decodeString, and one notification type gets a
 * different pair. setConfirmationDialogSelector must be called before showDialog or setContext,
 * since both use the selector without a null check.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

public class ConfirmationDialogBase implements ConfirmationDialog {

  private ConfirmationDialogSelector dialogSelector;

  public void setConfirmationDialogSelector(ConfirmationDialogSelector dialogSelector) {
    this.dialogSelector = dialogSelector;
  }

  @Override
  public void showDialog(String message, final String notificationType, final ConfirmationDialogHandler confirmationDialogHandler) {
    String confirmString = decodeString(encodedStrings[14], (byte)(key&0x60), encodedStrings[10]);
    String cancelString = decodeString(encodedStrings[11], (byte)(encodedStrings[2]+1), (byte)(key&0xe));
    // notificationType is dereferenced here, so a null type throws NullPointerException before any
    // alert appears.
    if(notificationType.equals(decodeString((byte)-encodedStrings[4], encodedStrings[7], (byte)-encodedStrings[5]))) {
      confirmString = decodeString((byte)-encodedStrings[19], (short)21, encodedStrings[6]);
      cancelString = decodeString(encodedStrings[7], (byte)-encodedStrings[29], encodedStrings[7]);
    }
    final AlertInterface.AlertHandler handler = new AlertInterface.AlertHandler() {
      @Override
      public void alertPositiveClick() {
        confirmationDialogHandler.confirmed();
      }

      @Override
      public void alertNegativeClick() {
        confirmationDialogHandler.canceled();
      }
    };
    // The title argument is null, and the message is passed through unchanged.
    dialogSelector.selectConfirmationDialog(notificationType).showAlert(null, message, confirmString, cancelString, handler);
  }

  public void setContext(Context context) {
    dialogSelector.setContext(context);
  }

  private static final byte[] encodedStrings= {15, -36, 28, 40, -23, -2, 9, 0, -12, -9, 8, 3, -1, -22, 12,
    -37, -3, -5, -14, -7, -38, 5, -5, -8, -36, -12, -14, -23, -4, -13, 80, -76,
    -13, 80, -81, -4, -8, 81, -80, 5 };

  private static int key = 187;

  // Rebuilds a string from the delta-encoded table
  private static String decodeString(int p1, short p2, int p3) {
    byte[] cache;
    // The buffer holds 14-p3 bytes; for example, p3 = 10 gives 4 bytes.
    cache = new byte[14-p3];
    int cacheIdx=-1, start=27-p1, currentChar=97-p2;
    while(true) {
      cache[++cacheIdx] = (byte)currentChar;
      if(cacheIdx==13-p3)
        break;
      // Each next byte is the previous one minus the table entry minus three, read from index
      // 27-p1 onward.
      currentChar=(currentChar-encodedStrings[start++])-3;
    }
    // Interning makes equal labels share one String instance, which the identity-free equals check
    // at the type comparison does not need but does not harm.
    return new String(cache, 0).intern();
  }
}

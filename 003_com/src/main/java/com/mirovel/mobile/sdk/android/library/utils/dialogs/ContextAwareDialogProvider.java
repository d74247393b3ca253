/*
 * Process-wide holder for one PIN dialog, one confirmation dialog and one confirmation-with-PIN
 * dialog, all created together by the private constructor. getInstance returns null until
 * setInstance has been called. The first setInstance call only creates the holder; each later call
 * passes the Context to all three dialogs, and each dialog needs its own delegate set before that.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

public class ContextAwareDialogProvider {

  private final PinDialogBase pinDialog;
  private final ConfirmationDialogBase confirmationDialog;
  private final ConfirmationWithPinDialogBase confirmationWithPinDialog;
  /**
   * Kept only here. Setting it does not change confirmationDialog, which takes its selector
   * through its own setter.
   */
  private ConfirmationDialogSelector confirmationDialogSelector;

  private ContextAwareDialogProvider() {
    pinDialog = new PinDialogBase();
    confirmationDialog = new ConfirmationDialogBase();
    confirmationWithPinDialog = new ConfirmationWithPinDialogBase();
  }

  public PinDialogBase getPinDialog() {
    return pinDialog;
  }

  public ConfirmationDialogBase getConfirmationDialog() {
    return confirmationDialog;
  }

  public ConfirmationWithPinDialogBase getConfirmationWithPinDialog() {
    return confirmationWithPinDialog;
  }


  private static ContextAwareDialogProvider instance;

  public static ContextAwareDialogProvider getInstance() {
    return instance;
  }

  public static void setInstance(Context context) {
    if(instance == null ){
      instance = new ContextAwareDialogProvider();
    } else {
      instance.pinDialog.setContext(context);
      instance.confirmationDialog.setContext(context);
      instance.confirmationWithPinDialog.setContext(context);
    }
  }

  public ConfirmationDialogSelector getConfirmationDialogSelector() {
    return confirmationDialogSelector;
  }

  public void setConfirmationDialogSelector(final ConfirmationDialogSelector confirmationDialogSelector) {
    this.confirmationDialogSelector = confirmationDialogSelector;
  }
}

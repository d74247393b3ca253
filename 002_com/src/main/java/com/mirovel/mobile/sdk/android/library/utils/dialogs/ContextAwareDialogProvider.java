/*
 * Keeps one process-wide set of PIN, confirmation and confirmation-with-PIN wrappers. The set is
 * built on the first setInstance call, and each later call gives the same wrappers a new Context.
 * getInstance returns null until setInstance has run once, so it must be called before any wrapper
 * is fetched.
 */
package com.mirovel.mobile.sdk.android.library.utils.dialogs;

import android.content.Context;

/**
 * Holds the instances of Dialog wrappers and provides them. The wrappers also need to be updated with the current application Context.
 */
public class ContextAwareDialogProvider {

  private final PinDialogBase  pinDialogBase;
  private final ConfirmationDialogBase confirmationDialogBase;
  private final ConfirmationWithPinDialogBase confirmationWithPinDialogBase;
  /**
   * Shared by every caller; it is only assigned once, on the first setInstance call.
   */
  private static ContextAwareDialogProvider instance;

  private ContextAwareDialogProvider(Context context) {
    pinDialogBase = new PinDialogBase(context);
    confirmationDialogBase = new ConfirmationDialogBase(context);
    confirmationWithPinDialogBase = new ConfirmationWithPinDialogBase(context);
  }

  public PinDialogBase getPinDialog() {
    return pinDialogBase;
  }

  public ConfirmationDialogBase getConfirmationDialog() {
    return confirmationDialogBase;
  }

  public ConfirmationWithPinDialogBase getConfirmationWithPinDialog() {
    return confirmationWithPinDialogBase;
  }

  public static ContextAwareDialogProvider getInstance() {
      return instance;
  }

  public static void setInstance(Context context) {
    if (instance == null) {
      instance = new ContextAwareDialogProvider(context);
    } else {
      // Later calls keep the existing wrapper objects, so a dialog swapped in through a wrapper's
      // setter, such as PinDialogBase.setPinDialog, survives a Context change.
      instance.pinDialogBase.setContext(context);
      instance.confirmationDialogBase.setContext(context);
      instance.confirmationWithPinDialogBase.setContext(context);
    }
  }
}

/*
 * Callbacks that receive the outcome of a PIN change, as fed by ChangePinAuthorizationHandler.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelChangePinHandler {
  void pinChanged();

  void invalidCurrentPin(int remaining);

  void pinChangeErrorTooManyPinFailures();

  void pinChangeError();

  void pinChangeException(Exception exception);
}

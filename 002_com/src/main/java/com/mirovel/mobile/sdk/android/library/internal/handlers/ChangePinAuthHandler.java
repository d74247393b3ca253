/*
 * Translates authorization outcomes into PIN-change callbacks for the handler given at
 * construction. Success becomes pinChanged and an exception is passed through. Two errors keep
 * their own meaning: an invalid grant becomes invalidCurrentPin with the fail count, and too many
 * PIN failures gets a dedicated callback. Every remaining error, from invalid request to
 * unsupported OS, becomes the generic pinChangeError.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelChangePinHandler;

public class ChangePinAuthHandler implements MirovelAuthorizationHandler {

  private final MirovelChangePinHandler changePinHandler;

  public ChangePinAuthHandler(final MirovelChangePinHandler changePinHandler) {
    this.changePinHandler = changePinHandler;
  }

  @Override
  public void authorizationSuccess() {
    changePinHandler.pinChanged();
  }

  @Override
  public void authorizationError() {
    changePinHandler.pinChangeError();
  }

  @Override
  public void authorizationException(final Exception exception) {
    changePinHandler.pinChangeException(exception);
  }

  @Override
  public void authorizationErrorInvalidRequest() {
    changePinHandler.pinChangeError();
  }

  @Override
  public void authorizationErrorClientRegistrationFailed() {
    changePinHandler.pinChangeError();
  }

  @Override
  public void authorizationErrorInvalidState() {
    changePinHandler.pinChangeError();
  }

  /**
   * Invalid grant is read as a wrong current PIN here; failCount is forwarded unchanged, so the
   * listener can show how many attempts have failed.
   */
  @Override
  public void authorizationErrorInvalidGrant(final int failCount) {
    changePinHandler.invalidCurrentPin(failCount);
  }

  @Override
  public void authorizationErrorNotAuthenticated() {
    changePinHandler.pinChangeError();
  }

  @Override
  public void authorizationErrorInvalidScope() {
    changePinHandler.pinChangeError();
  }

  @Override
  public void authorizationErrorNotAuthorized() {
    changePinHandler.pinChangeError();
  }

  @Override
  public void authorizationErrorInvalidGrantType() {
    changePinHandler.pinChangeError();
  }

  /**
   * Kept apart from pinChangeError so the listener can react to a PIN lockout differently from an
   * ordinary failure.
   */
  @Override
  public void authorizationErrorTooManyPinFailures() {
    changePinHandler.pinChangeErrorTooManyPinFailures();
  }

  public void authorizationClientConfigFailed() {
    changePinHandler.pinChangeError();
  }

  @Override
  public void authorizationErrorInvalidApplication() {
    changePinHandler.pinChangeError();
  }

  @Override
  public void authorizationErrorUnsupportedOS() {
    changePinHandler.pinChangeError();
  }
}

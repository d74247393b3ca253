/*
 * Adapts authorization results to change-PIN callbacks. Success becomes pinChanged and an
 * exception is passed on as is. An invalid grant becomes invalidCurrentPin, and too many PIN
 * failures get their own callback. Every other error kind collapses into the generic
 * pinChangeError.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public final class ChangePinAuthorizationHandler implements MirovelAuthorizationHandler {
  /**
   * Receives every result. It is never checked for null, so a null handler fails on the first
   * callback with a NullPointerException.
   */
  private final MirovelChangePinHandler changePinHandler;

  public ChangePinAuthorizationHandler(final MirovelChangePinHandler changePinHandler) {
    this.changePinHandler = changePinHandler;
  }

  @Override
  public final void authorizationSuccess() {
    changePinHandler.pinChanged();
  }

  @Override
  public final void authorizationError() {
    changePinHandler.pinChangeError();
  }

  @Override
  public final void authorizationException(final Exception exception) {
    changePinHandler.pinChangeException(exception);
  }

  @Override
  public final void authorizationErrorInvalidRequest() {
    changePinHandler.pinChangeError();
  }

  @Override
  public final void authorizationErrorClientRegistrationFailed() {
    changePinHandler.pinChangeError();
  }

  @Override
  public final void authorizationErrorInvalidState() {
    changePinHandler.pinChangeError();
  }

  @Override
  public final void authorizationErrorInvalidGrant(final int remaining) {
    // This is the only error that keeps its data: the remaining count passes through unchanged to
    // the change-PIN handler.
    changePinHandler.invalidCurrentPin(remaining);
  }

  @Override
  public final void authorizationErrorNotAuthenticated() {
    changePinHandler.pinChangeError();
  }

  @Override
  public final void authorizationErrorInvalidScope() {
    changePinHandler.pinChangeError();
  }

  @Override
  public final void authorizationErrorNotAuthorized() {
    changePinHandler.pinChangeError();
  }

  @Override
  public final void authorizationErrorInvalidGrantType() {
    changePinHandler.pinChangeError();
  }

  @Override
  public final void authorizationErrorTooManyPinFailures() {
    // Kept apart from pinChangeError so the caller can tell this case from other failures.
    changePinHandler.pinChangeErrorTooManyPinFailures();
  }

  public final void authorizationClientConfigFailed() {
    changePinHandler.pinChangeError();

  }

  @Override
  public final void authorizationErrorInvalidApplication() {
    changePinHandler.pinChangeError();
  }

  @Override
  public final void authorizationErrorUnsupportedOS() {
    changePinHandler.pinChangeError();
  }
}

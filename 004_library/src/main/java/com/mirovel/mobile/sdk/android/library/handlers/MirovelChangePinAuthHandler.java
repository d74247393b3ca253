/*
 * Translates authorization callbacks into change-PIN outcomes. Success becomes pinChanged, and
 * exceptions are forwarded with their cause. An invalid grant becomes invalidCurrentPin. Every
 * other failure becomes the generic pinChangeError.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public class MirovelChangePinAuthHandler implements MirovelAuthorizationHandler {

  /**
   * Receives every outcome; this class holds no other state.
   */
  private final MirovelChangePinHandler changePinHandler;

  public MirovelChangePinAuthHandler( MirovelChangePinHandler changePinHandler ) {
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
  public void authorizationException( Exception e ) {
    changePinHandler.pinChangeException( e );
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
   * An invalid grant is the only outcome treated as a wrong current PIN. The remaining count is
   * passed on unchanged, so the caller can tell the user how many attempts are left.
   */
  @Override
  public void authorizationErrorInvalidGrant( int remaining ) {
    changePinHandler.invalidCurrentPin( remaining );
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
   * Too many PIN failures is reported as a generic error rather than through invalidCurrentPin, so
   * the count-based path does not see it.
   */
  @Override
  public void authorizationErrorTooManyPinFailures() {
    changePinHandler.pinChangeError();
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

/*
 * Adapts authorization callbacks to an enrollment handler. Every authorization failure in this
 * class collapses into a single enrollmentAuthenticationError, except exceptions, which are
 * forwarded with their cause. authorizationSuccess is left to concrete subclasses, as is any
 * interface method not overridden here.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

abstract public class AbstractEnrollmentAuthenticationHandler implements MirovelAuthorizationHandler {

  /**
   * Package-private, so subclasses in this package can report their own outcomes through it.
   */
  final MirovelMobileAuthEnrollmentHandler enrollmentHandler;

  public AbstractEnrollmentAuthenticationHandler(MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    this.enrollmentHandler = enrollmentHandler;
  }

  @Override
  public void authorizationError() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationException(Exception e) {
    enrollmentHandler.enrollmentException(e);
  }

  @Override
  public void authorizationErrorInvalidRequest() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorClientRegistrationFailed() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorInvalidState() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorInvalidGrant(int remaining) {
    // The remaining count is dropped, because enrollment reports no per-attempt detail.
    enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorNotAuthenticated() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorInvalidScope() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorNotAuthorized() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorInvalidGrantType() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorTooManyPinFailures() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  public void authorizationClientConfigFailed() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

}

/*
 * Maps authorization failures onto an enrollment handler, leaving authorizationSuccess
 * unimplemented for subclasses. An exception goes to enrollmentException. Every other failure
 * kind, including invalid grant and too many PIN failures, reports enrollmentAuthenticationError,
 * so the enrollment handler cannot tell them apart.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public abstract class EnrollmentAuthorizationHandler implements MirovelAuthorizationHandler {
  /**
   * Package-private rather than private, so subclasses in this package can call the enrollment
   * handler directly, for example from their authorizationSuccess.
   */
  final MirovelMobileAuthEnrollmentHandler enrollmentHandler;

  public EnrollmentAuthorizationHandler(final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    this.enrollmentHandler = enrollmentHandler;
  }

  @Override
  public void authorizationError() {
    this.enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationException(final Exception exception) {
    this.enrollmentHandler.enrollmentException(exception);
  }

  @Override
  public void authorizationErrorInvalidRequest() {
    this.enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorClientRegistrationFailed() {
    this.enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorInvalidState() {
    this.enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorInvalidGrant(final int remaining) {
    // The remaining count is dropped, and enrollment reports this like any other authentication
    // error.
    this.enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorNotAuthenticated() {
    this.enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorInvalidScope() {
    this.enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorNotAuthorized() {
    this.enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorInvalidGrantType() {
    this.enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorTooManyPinFailures() {
    // Unlike the change-PIN adapter, this case has no separate callback here and ends in the same
    // generic error.
    this.enrollmentHandler.enrollmentAuthenticationError();
  }

  public void authorizationClientConfigFailed() {
    this.enrollmentHandler.enrollmentAuthenticationError();

  }

  @Override
  public void authorizationErrorInvalidApplication() {
    this.enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorUnsupportedOS() {
    this.enrollmentHandler.enrollmentAuthenticationError();
  }
}

/*
 * Adapts authorization outcomes into enrollment callbacks for the enrollment handler given at
 * construction. An exception is passed through unchanged to enrollmentException. Every other error
 * callback shown, including invalid grant and too many PIN failures, collapses into the single
 * enrollmentAuthenticationError. As a result, enrollment listeners cannot tell the causes apart.
 * authorizationSuccess is not handled here and is left to subclasses.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;

public abstract class AbstractEnrollmentAuthenticationHandler implements MirovelAuthorizationHandler {

  /**
   * Package-private rather than protected, so only code in this package, including same-package
   * subclasses, reads it directly.
   */
  final MirovelMobileAuthEnrollmentHandler enrollmentHandler;

  public AbstractEnrollmentAuthenticationHandler(final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
    this.enrollmentHandler = enrollmentHandler;
  }

  @Override
  public void authorizationError() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationException(final Exception exception) {
    // The only callback that keeps detail: the exception object is forwarded as is.
    enrollmentHandler.enrollmentException(exception);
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

  /**
   * failCount is dropped, so the enrollment listener never learns how many PIN attempts failed.
   */
  @Override
  public void authorizationErrorInvalidGrant(final int failCount) {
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

  /**
   * PIN lockout is not singled out here and is reported as the same generic authentication error.
   */
  @Override
  public void authorizationErrorTooManyPinFailures() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  public void authorizationClientConfigFailed() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorInvalidApplication() {
    enrollmentHandler.enrollmentAuthenticationError();
  }

  @Override
  public void authorizationErrorUnsupportedOS() {
    enrollmentHandler.enrollmentAuthenticationError();
  }
}

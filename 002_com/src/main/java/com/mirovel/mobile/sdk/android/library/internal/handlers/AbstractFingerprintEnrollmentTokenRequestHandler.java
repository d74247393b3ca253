/*
 * Collapses every token-request error into one failure callback on the fingerprint enrollment
 * handler given at construction. It handles seven error kinds, from the generic error to invalid
 * application, and none of them passes on detail. requestSuccess and requestErrorInvalidGrant are
 * not implemented, so concrete subclasses must decide what those outcomes mean for fingerprint
 * enrollment.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelFingerprintEnrollmentHandler;

public abstract class AbstractFingerprintEnrollmentTokenRequestHandler implements TokenRequestHandler {

  /**
   * Protected so subclasses can report success through the same handler.
   */
  protected final MirovelFingerprintEnrollmentHandler enrollmentHandler;

  public AbstractFingerprintEnrollmentTokenRequestHandler(MirovelFingerprintEnrollmentHandler enrollmentHandler) {
    this.enrollmentHandler = enrollmentHandler;
  }

  @Override
  public void requestError() {
    enrollmentHandler.enrollmentFailure();
  }

  @Override
  public void requestErrorInvalidRequest() {
    enrollmentHandler.enrollmentFailure();
  }

  @Override
  public void requestErrorNotAuthenticated() {
    enrollmentHandler.enrollmentFailure();
  }

  @Override
  public void requestErrorUnauthorizedClient() {
    enrollmentHandler.enrollmentFailure();
  }

  @Override
  public void requestErrorInvalidScope() {
    enrollmentHandler.enrollmentFailure();
  }

  @Override
  public void requestErrorInvalidGrantType() {
    enrollmentHandler.enrollmentFailure();
  }

  @Override
  public void requestErrorInvalidApplication() {
    enrollmentHandler.enrollmentFailure();
  }
}

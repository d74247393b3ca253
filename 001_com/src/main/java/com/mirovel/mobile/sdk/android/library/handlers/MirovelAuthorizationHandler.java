/*
 * Callback contract for an authorization attempt. It has one success method, a generic error, an
 * exception carrier and named error kinds that implementers may route separately or collapse.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelAuthorizationHandler {
  void authorizationSuccess();

  void authorizationError();

  void authorizationException(Exception exception);

  void authorizationErrorInvalidRequest();

  void authorizationErrorClientRegistrationFailed();

  void authorizationErrorInvalidState();

  /**
   * This is the only error kind with data. The implementers shown either forward it or drop it.
   */
  void authorizationErrorInvalidGrant(int remaining);

  void authorizationErrorNotAuthenticated();

  void authorizationErrorInvalidScope();

  void authorizationErrorNotAuthorized();

  void authorizationErrorInvalidGrantType();

  void authorizationErrorTooManyPinFailures();

  void authorizationClientConfigFailed();

  void authorizationErrorInvalidApplication();

  void authorizationErrorUnsupportedOS();
}

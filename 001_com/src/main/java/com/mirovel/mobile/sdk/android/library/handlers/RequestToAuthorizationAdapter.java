/*
 * Lets an authorization handler serve request failures. Seven error callbacks forward one-to-one.
 * requestSuccess, requestErrorNotAuthenticated and requestErrorInvalidApplication stay
 * unimplemented, so a concrete subclass must supply them.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Forwards the error callbacks of a RequestHandler to an MirovelAuthorizationHandler.
 */
public abstract class RequestToAuthorizationAdapter implements RequestHandler {
  /**
   * Receives every forwarded error; it is set once in the constructor.
   */
  private final MirovelAuthorizationHandler authorizationHandler;

  public RequestToAuthorizationAdapter(final MirovelAuthorizationHandler authorizationHandler) {
    this.authorizationHandler = authorizationHandler;
  }

  @Override
  public void requestError() {
    authorizationHandler.authorizationError();
  }

  @Override
  public void requestErrorInvalidRequest() {
    authorizationHandler.authorizationErrorInvalidRequest();
  }

  @Override
  public void requestErrorInvalidGrant(final int remaining) {
    authorizationHandler.authorizationErrorInvalidGrant(remaining);
  }

  @Override
  public void requestErrorTooManyPinFailures() {
    authorizationHandler.authorizationErrorTooManyPinFailures();
  }

  @Override
  public void requestErrorUnauthorizedClient() {
    // This is the only forward that changes kind: an unauthorized client reaches the authorization
    // handler as not authorized.
    authorizationHandler.authorizationErrorNotAuthorized();
  }

  @Override
  public void requestErrorInvalidScope() {
    authorizationHandler.authorizationErrorInvalidScope();
  }

  @Override
  public void requestErrorInvalidGrantType() {
    authorizationHandler.authorizationErrorInvalidGrantType();
  }
}

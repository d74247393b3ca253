/*
 * Adapts the error callbacks of a token request to an authorization handler, forwarding each one
 * to the matching authorization error. requestSuccess is not implemented here, so each concrete
 * subclass decides what a successful token request means.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public abstract class AbstractAuthorizationTokenRequestHandler implements MirovelTokenRequestHandler {

  private final MirovelAuthorizationHandler authorizationHandler;

  public AbstractAuthorizationTokenRequestHandler(MirovelAuthorizationHandler authorizationHandler) {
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
  public void requestErrorNotAuthenticated() {
    authorizationHandler.authorizationErrorNotAuthenticated();
  }

  @Override
  public void requestErrorInvalidGrant(int failures) {
    // The failure count is passed through unchanged.
    authorizationHandler.authorizationErrorInvalidGrant(failures);
  }

  @Override
  public void requestErrorUnauthorizedClient() {
    // An unauthorized-client response is reported as NotAuthorized.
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

/*
 * Adapts token-request error callbacks into calls on the authorization handler given at
 * construction, so a token request can report straight into an authorization flow. Each error kind
 * goes to its own authorization callback rather than one shared one. Subclasses must still supply
 * requestSuccess and requestErrorInvalidGrant, since neither is implemented here.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

public abstract class AbstractAuthorizationTokenRequestHandler implements TokenRequestHandler {

  /**
   * Protected, so subclasses can also use this handler to report success or invalid-grant
   * outcomes.
   */
  protected final MirovelAuthorizationHandler authorizationHandler;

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
  public void requestErrorUnauthorizedClient() {
    // Unauthorized client is reported as authorizationErrorNotAuthorized, the only mapping here
    // where the two method names differ.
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

  @Override
  public void requestErrorNotAuthenticated() {
    authorizationHandler.authorizationErrorNotAuthenticated();
  }

  @Override
  public void requestErrorInvalidApplication() {
    authorizationHandler.authorizationErrorInvalidApplication();
  }
}

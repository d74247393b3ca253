/*
 * Turns token-request outcomes into error calls on a resource handler. Success does nothing,
 * because this handler only reports failures. Most error kinds map one-to-one onto a
 * resource-handler method, and invalid application reuses the authentication-failed callback.
 * Not-authenticated uses the handler's retry flag to report only on a repeat.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler;

public class ErrorTokenRequestHandler<T extends MirovelErrorResourceHandler> implements TokenRequestHandler {

  private final T resourceHandler;

  public ErrorTokenRequestHandler(final T resourceHandler) {
    this.resourceHandler = resourceHandler;
  }

  @Override
  public void requestSuccess() {
  }

  @Override
  public void requestError() {
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void requestErrorInvalidRequest() {
    this.resourceHandler.resourceCallBadRequest();
  }

  @Override
  public void requestErrorNotAuthenticated() {
    // The first not-authenticated result only sets the retry flag and reports nothing. For
    // example, on the first call isRetry is false, so only setRetry(true) runs. On a second call
    // isRetry is true, so getUnauthorizedClient is reported and the flag stays true.
    if (this.resourceHandler.isRetry()) {
      resourceHandler.getUnauthorizedClient();
    }
    this.resourceHandler.setRetry(true);
  }

  /**
   * Invalid grant is not expected in this flow, so it throws instead of reporting to the resource
   * handler.
   */
  @Override
  public void requestErrorInvalidGrant() {
    throw new UnsupportedOperationException("Not possible in this flow");
  }

  @Override
  public void requestErrorUnauthorizedClient() {
    this.resourceHandler.getUnauthorizedClient();
  }

  @Override
  public void requestErrorInvalidScope() {
    this.resourceHandler.getScopeError();
  }

  @Override
  public void requestErrorInvalidGrantType() {
    this.resourceHandler.getInvalidGrantType();
  }

  @Override
  public void requestErrorInvalidApplication() {
    // Invalid application gets no dedicated callback and is reported as the same authentication
    // failure as requestError.
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }
}

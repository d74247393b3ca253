/*
 * Reports every authorization failure to a resource handler as one authentication-failed error.
 * Whether the failure is a plain error, an exception, a wrong PIN grant, a PIN lockout or an
 * unsupported OS, all of them reach the same resourceCallErrorAuthenticationFailed callback.
 * Success is ignored, because this handler only reports failures while a resource call waits on
 * authorization.
 */
package com.mirovel.mobile.sdk.android.library.internal.handlers;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelErrorResourceHandler;

public class ResourceAuthorizationErrorHandler<T extends MirovelErrorResourceHandler> implements MirovelAuthorizationHandler {

  private final T resourceHandler;

  public ResourceAuthorizationErrorHandler(final T handler) {
    this.resourceHandler = handler;
  }

  /**
   * Intentionally empty: a successful authorization produces no resource-handler call.
   */
  @Override
  public void authorizationSuccess() {
  }

  @Override
  public void authorizationError() {
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationException(final Exception exception) {
    // The exception is not forwarded; the resource handler only learns that authentication failed.
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorInvalidRequest() {
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorClientRegistrationFailed() {
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorInvalidState() {
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  /**
   * failCount is ignored, so the resource caller cannot tell a wrong PIN from other failures.
   */
  @Override
  public void authorizationErrorInvalidGrant(final int failCount) {
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorNotAuthenticated() {
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorInvalidScope() {
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorNotAuthorized() {
    this.resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorInvalidGrantType() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorTooManyPinFailures() {
    // A PIN lockout is not distinguished from other failures either.
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  public void authorizationClientConfigFailed() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorInvalidApplication() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorUnsupportedOS() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }
}

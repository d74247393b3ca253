/*
 * Adapts authorization callbacks to a resource handler. Every failure callback in this class,
 * including exceptions, calls resourceCallErrorAuthenticationFailed, so the resource side cannot
 * tell one cause from another. Success is a no-op, so only failures reach the resource handler.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public class MirovelResourceAuthorizationErrorHandler<T extends MirovelErrorResourceHandler> implements MirovelAuthorizationHandler {

  private final T resourceHandler;

  public MirovelResourceAuthorizationErrorHandler(T resourceHandler) {
    this.resourceHandler = resourceHandler;
  }

  /**
   * Intentionally empty, so a successful authorization produces no resource callback from this
   * class.
   */
  @Override
  public void authorizationSuccess() {

  }

  @Override
  public void authorizationError() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationException(Exception e) {
    // The exception is not passed on; only the generic failure is reported.
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorInvalidRequest() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorClientRegistrationFailed() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorInvalidState() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorInvalidGrant(int failures) {
    // The failure count is discarded, so a remaining-attempts value from this path is lost.
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorNotAuthenticated() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorInvalidScope() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorNotAuthorized() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorInvalidGrantType() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  /**
   * Too many PIN failures is reported the same way as any other error.
   */
  @Override
  public void authorizationErrorTooManyPinFailures() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  public void authorizationClientConfigFailed() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  @Override
  public void authorizationErrorInvalidApplication() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }

  /**
   * An unsupported OS is also reported only as an authentication failure.
   */
  @Override
  public void authorizationErrorUnsupportedOS() {
    resourceHandler.resourceCallErrorAuthenticationFailed();
  }
}

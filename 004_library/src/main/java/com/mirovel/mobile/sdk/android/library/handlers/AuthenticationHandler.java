package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of a user authentication attempt; exactly one callback is expected.
 */
public interface AuthenticationHandler {

  /**
   * The user has successfully authenticated
   */
  void authenticationSuccess();

  /**
   * The user was not successfully authenticated
   */
  void authenticationError();
}

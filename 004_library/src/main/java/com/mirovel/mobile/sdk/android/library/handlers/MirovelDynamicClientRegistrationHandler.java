package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of registering this app as a client with the server.
 */
public interface MirovelDynamicClientRegistrationHandler {

  /**
   * Registration of client application went fine
   */
  void registrationSuccess();

  /**
   * Registration of client application failed
   */
  void registrationError();
}

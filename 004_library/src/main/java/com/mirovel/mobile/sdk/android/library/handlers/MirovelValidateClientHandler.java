package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of checking whether this app version is accepted by the server; a loop is reported on its
 * own.
 */
public interface MirovelValidateClientHandler {

  /**
   * Client app version is compatible with the server
   */
  void validationSuccess();

  /**
   * Client version is incompatible with the server and must be updated
   */
  void validationError();

  /**
   * A redirection or retry loop has been detected
   */
  void validationLoopDetected();
}

package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of revoking a token on the server.
 */
public interface MirovelRevokeHandler {

  /**
   * The token has been successfully revoked
   */
  void revokeSuccess();

  /**
   * The token could not be revoked
   */
  void revokeError();
}

package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of fetching the client configuration.
 */
public interface ClientConfigHandler {

  /**
   * Client config has been fetched successfully
   */
  void clientConfigSuccess();
  /**
   * There has been an error obtaining the client settings
   */
  void clientConfigError();
}

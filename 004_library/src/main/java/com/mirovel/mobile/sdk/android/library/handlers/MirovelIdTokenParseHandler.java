package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of parsing and storing an ID token.
 */
public interface MirovelIdTokenParseHandler {

  /**
   * ID token has been successfully parsed and stored for further usage
   */
  void onSuccess();

  /**
   * An error has occurred during token parsing
   */
  void onFailure();
}

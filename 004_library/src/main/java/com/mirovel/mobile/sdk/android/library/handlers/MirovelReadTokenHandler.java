package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of reading the stored token.
 */
public interface MirovelReadTokenHandler {

  /**
   * Token has been successfully read from SecretKeepr
   */
  void readSuccess();

  /**
   * There was exception during reading the token
   */
  void readException( Exception e );
}

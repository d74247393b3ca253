package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Like the read handler, but also returns the access token it read.
 */
public interface MirovelRetrieveTokenHandler {

  /**
   * Token has been successfully read from SecretKeepr
   */
  void readSuccess(String accessToken);

  /**
   * There was exception during reading the token
   */
  void readException(Exception e);
}

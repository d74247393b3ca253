package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Result of storing a token.
 */
public interface MirovelStoreTokenHandler {

  /**
   * The token has been successfully stored in the SecretKeepr
   */
  void storageSuccess();

  /**
   * An exception occurred when storing the token in the SecretKeepr
   */
  void storageError();
}

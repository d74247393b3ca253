/*
 * Receives an encrypt outcome: the ciphertext bytes, or a failure that carries no detail.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.cryptor;

public interface RefreshTokenEncryptionHandler {

  void encryptionSuccess(byte[] encryptedRefreshToken);

  void encryptionError();
}

/*
 * Encrypts and decrypts hex-encoded secrets, using as key input the SHA-256 hex digest of the
 * installed APK file, which SecurityControls recomputes on each call. That key input changes
 * whenever the APK file changes. SecurityControls.setInstance must have run first, because
 * getInstance returns null until then. Both methods return null when the cipher throws
 * GeneralSecurityException.
 */
package com.mirovel.mobile.sdk.android.library.internal.security;

import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;

import java.security.GeneralSecurityException;

public class ClientSecretCryptoUtility {
  // Length of the hex-encoded nonce that precedes the secret in the decrypted data
  private static final int NONCE_LENGTH = 64;

  public static String encrypt(final String data) {
    final String appDigest = SecurityControls.getInstance().getBinaryHash();
    final byte[] encryptedData;
    final String encryptedDataHex;
    final CipherUtils tokenCryptoUtility = new CipherUtils();
    try {
      encryptedData = tokenCryptoUtility.encrypt(appDigest, CipherUtils.fromHex(data));
      encryptedDataHex = CipherUtils.toHex(encryptedData);
      CipherUtils.wipe(encryptedData);
      return encryptedDataHex;
    } catch (GeneralSecurityException e) {
      return null;
    }
  }

  public static String decrypt(String encryptedData) {
    final String appDigest = SecurityControls.getInstance().getBinaryHash();
    final byte[] encryptedDataHex = CipherUtils.fromHex(encryptedData);
    final CipherUtils tokenCryptoUtility = new CipherUtils();
    try {
      final byte[] data = tokenCryptoUtility.decrypt(appDigest, encryptedDataHex);
      final String dataHex = CipherUtils.toHex(data);
      CipherUtils.wipe(data);
      // Drops the first 64 hex characters, the leading 32-byte nonce; for example, a 40-byte
      // plaintext gives 80 hex characters, of which the last 16 are returned.
      return dataHex.substring(NONCE_LENGTH);
    } catch (GeneralSecurityException e) {
      return null;
    }
  }
}

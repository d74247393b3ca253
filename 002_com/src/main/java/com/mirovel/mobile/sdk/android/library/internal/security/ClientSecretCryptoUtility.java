package com.mirovel.mobile.sdk.android.library.internal.security;

import com.mirovel.mobile.sdk.android.library.internal.u268;

import java.security.GeneralSecurityException;

/**
 * Encrypts and decrypts hex strings with a key bound to the SHA-256 hash of the installed APK, so
 * output only decrypts under the same binary.
 */
public class ClientSecretCryptoUtility {
  // Length of the hex-encoded nonce that precedes the secret in the decrypted data
  private static final int NONCE_LENGTH = 64;

  /**
   * Input must be hex; returns null on any GeneralSecurityException.
   */
  public static String encrypt(final String data) {
    final String appDigest = SecurityControls.getInstance().getBinaryHash();
    final byte[] encryptedData;
    final String encryptedDataHex;
    final u268 tokenCryptoUtility = new u268();
    try {
      encryptedData = tokenCryptoUtility.encrypt(appDigest, u268.fromHex(data));
      encryptedDataHex = u268.toHex(encryptedData);
      // Wipes the ciphertext buffer once its hex copy exists.
      u268.wipe(encryptedData);
      return encryptedDataHex;
    } catch (GeneralSecurityException e) {
      return null;
    }
  }

  public static String decrypt(String encryptedData) {
    final String appDigest = SecurityControls.getInstance().getBinaryHash();
    final byte[] encryptedDataHex = u268.fromHex(encryptedData);
    final u268 tokenCryptoUtility = new u268();
    try {
      final byte[] data = tokenCryptoUtility.decrypt(appDigest, encryptedDataHex);
      final String dataHex = u268.toHex(data);
      u268.wipe(data);
      // Strips the 64 hex chars (32 bytes) of nonce; data shorter than that throws
      // StringIndexOutOfBoundsException.
      return dataHex.substring(NONCE_LENGTH);
    } catch (GeneralSecurityException e) {
      return null;
    }
  }
}

/*
 * Encrypts and decrypts a hex-encoded client secret, using the SHA-256 hash of the installed app
 * package as the key string, so the result depends on the exact package file. Both methods return
 * null when the cipher throws.
 */
package com.mirovel.mobile.sdk.android.library.security;

import com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls;

import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;

import java.security.GeneralSecurityException;

public class ClientSecretCryptoUtility {

  /**
   * Count of leading hex characters (32 bytes) that decrypt drops from the decrypted output.
   */
  private final static int NONCE_LENGTH = 64;

  public static String encrypt(String clientSecret) {
    // SecurityControls.setInstance must have run first, since getInstance returns the static field
    // unchanged.
    String appDigest = SecurityControls.getInstance().getBinaryHash();

    CipherUtils tokenCryptoUtility = new CipherUtils();

    try {
      // The secret must be a hex string, because fromHex turns it into bytes before encryption.
      byte[] encryptedSecretBytes = CipherUtils.encrypt(appDigest, CipherUtils.fromHex(clientSecret));

      String encryptedSecret = CipherUtils.toHex(encryptedSecretBytes);

      // Only the hex string is returned, so the intermediate byte array is wiped.
      CipherUtils.wipe(encryptedSecretBytes);

      return encryptedSecret;
    } catch (GeneralSecurityException e) {
      // not possible to encrypt client secret
    }

    return null;
  }

  public static String decrypt(String encryptedClientSecret) {
    String appDigest = SecurityControls.getInstance().getBinaryHash();

    byte[] encryptedBytes = CipherUtils.fromHex(encryptedClientSecret);

    CipherUtils tokenCryptoUtility = new CipherUtils();
    try {
      byte[] decryptedSecret = CipherUtils.decrypt(appDigest, encryptedBytes);
      String clientSecret = CipherUtils.toHex(decryptedSecret);

      CipherUtils.wipe(decryptedSecret);

      // Example: 48 decrypted bytes give 96 hex characters; the first 64 are dropped and the last
      // 32 are returned.
      return clientSecret.substring(NONCE_LENGTH);
    } catch (GeneralSecurityException e) {
      // not possible to decrypt client secret
    }

    return null;
  }
}
